/*
 * Attendance, work plans, salary slips, announcements and policies of the replacement company
 * server used by the tests and by the start; not the real service. Lateness and early leave are
 * measured against the attendance setting's workStart and workEnd on working days (Monday to Friday).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.Store.Dept;
import stubserver.Store.Plan;
import stubserver.Store.Sign;
import stubserver.Store.User;
import stubserver.Store.Work;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.m;
import static stubserver.StubServer.page;

class OfficeApi {
    private static final long DAY = 86_400_000L;

    static void register(StubServer s) {
        Store st = s.st();
        // attendance
        s.route("front/attendance/sign/getAttendanceSetting", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject o : st.attendanceSettings)
                if (o.get("companyId").getAsInt() == st.user(r.uid()).companyId) out.add(setting(o));
            return out;
        });
        s.route("front/attendance/sign/signIn", r -> sign(st, r, true));
        s.route("front/attendance/sign/signOut", r -> sign(st, r, false));
        s.route("front/attendance/sign/findSign", r -> {
            long now = st.now();
            Sign g = signOf(st, r.uid(), Store.day(now));
            if (g == null) return m("companyId", st.user(r.uid()).companyId, "userId", r.uid(), "signTime", Store.dayStart(now));
            return signInfo(st, g);
        });
        s.route("front/attendance/statistics/findAttendanceStatistics", r -> statistics(st, r));
        s.route("front/attendance/statistics/findLateOnStatistics", r -> detail(st, r, "late"));
        s.route("front/attendance/statistics/findEarlyOffStatistics", r -> detail(st, r, "early"));
        s.route("front/attendance/statistics/findNoSignStatistics", r -> detail(st, r, "nosign"));
        s.route("front/account/attendance/findAllMember", r -> {
            List<Object> out = new ArrayList<>();
            for (Dept d : AccountApi.depts(st, r.uid())) if (d.parentId == 0) out.add(member(st, d));
            return out;
        });
        // work plans
        s.route("front/work/workplan/addWorkPlan", r -> {
            Plan p = new Plan();
            p.workPlanId = st.nextId++;
            p.userId = r.uid();
            p.createTime = st.now();
            st.plans.add(fill(st, p, r));
            return null;
        });
        s.route("front/work/workplan/updateWorkPlan", r -> {
            fill(st, plan(st, r), r);
            return null;
        });
        s.route("front/work/workplan/completeWorkPlan", r -> {
            Plan p = plan(st, r);
            String status = r.need("planStatus");
            if (!status.equals("COMPLETED") && !status.equals("WAIT")) throw new ApiError(1002, "参数错误planStatus");
            p.status = status;
            p.updateTime = st.now();
            return null;
        });
        s.route("front/work/workplan/deleteWorkPlan", r -> {
            st.plans.remove(plan(st, r));
            return null;
        });
        s.route("front/work/workplan/findWorkPlanList", r -> {
            String day = Store.day(Store.time(r.need("searchTime")));
            List<Object> out = new ArrayList<>();
            for (Plan p : plans(st, r.uid())) if (Store.day(p.planTime).equals(day)) out.add(plan(st, p));
            return page(out, r);
        });
        s.route("front/work/workplan/findWorkPlanDays", r -> {
            String month = Store.format(Store.time(r.need("searchMonth")), "yyyy-MM");
            Map<String, String> days = new LinkedHashMap<>();
            for (Plan p : plans(st, r.uid())) {
                String day = Store.day(p.planTime), status = planStatus(p), was = days.get(day);
                if (!day.startsWith(month)) continue;
                days.put(day, was == null || was.equals(status) ? status : was.equals("OVERDUE") || status.equals("OVERDUE") ? "OVERDUE" : "WAIT");
            }
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, String> e : days.entrySet()) out.add(m("planDay", e.getKey(), "planStatus", e.getValue()));
            return m("count", out.size(), "pageSize", out.size(), "list", out);
        });
        s.route("front/work/workplan/notCompletedNum", r -> {
            int n = 0;
            for (Plan p : plans(st, r.uid())) if (planStatus(p).equals("WAIT")) n++;
            return m("workPlanNotCompletedNum", n);
        });
        // salary and announcements
        s.route("front/salary/salary/findSalaryNotRead", r -> indicator(st, r.uid()));
        s.route("front/salary/salary/findList", r -> page(salaries(st, r.uid()), r));
        s.route("front/salary/salary/findOne", r -> {
            for (JsonObject o : salaries(st, r.uid())) if (o.get("salaryId").getAsLong() == r.l("salaryId", 0)) return read(st, o, r);
            throw new ApiError(1004, "工资条不存在");
        });
        s.route("front/salary/salary/findNewOne", r -> salaries(st, r.uid()).isEmpty() ? null : read(st, salaries(st, r.uid()).get(0), r));
        s.route("front/work/notice/findNoticeList", r -> page(notices(st, r.uid()), r));
        s.route("front/work/notice/findOneNotice", r -> {
            for (JsonObject o : notices(st, r.uid())) if (o.get("noticeId").getAsInt() == r.i("noticeId", 0)) return read(st, o, r);
            throw new ApiError(1004, "公告不存在");
        });
        s.route("front/work/notice/findNoticeNotRead", r -> indicator(st, r.uid()));
        s.route("front/account/company/companysystem/findList", r -> {
            List<JsonObject> list = new ArrayList<>(st.policies);
            list.sort(Comparator.comparingLong((JsonObject o) -> Store.time(o.get("uploadTime").getAsString())).reversed());
            List<Object> out = new ArrayList<>();
            for (JsonObject o : list)
                out.add(m("companyId", st.user(r.uid()).companyId, "userId", r.uid(), "companySystemId", o.get("companySystemId").getAsInt(),
                        "fileName", o.get("fileName").getAsString(), "fileUrl", HostApi.policyPath(o), "localPath", "",
                        "suffix", o.get("suffix").getAsString(), "size", (long) HostApi.policyBytes(o).length,
                        "uploadTime", Store.time(o.get("uploadTime").getAsString()), "favouriteTime", 0, "favourite", false));
            return page(out, r);
        });
    }

    // region attendance

    private static Map<String, Object> setting(JsonObject o) {
        return m("attendanceObjType", o.get("attendanceObjType").getAsString(), "companyId", o.get("companyId").getAsInt(),
                "errorRange", o.get("errorRange").getAsInt(), "settingsId", o.get("settingsId").getAsInt(),
                "settingsName", o.get("settingsName").getAsString(), "signLatitude", o.get("signLatitude").getAsDouble(),
                "signLocation", o.get("signLocation").getAsString(), "signLongitude", o.get("signLongitude").getAsDouble());
    }

    private static JsonObject settingOf(Store st, int userId) {
        for (JsonObject o : st.attendanceSettings) if (o.get("companyId").getAsInt() == st.user(userId).companyId) return o;
        throw new ApiError(1012, "暂无考勤规则");
    }

    private static Object sign(Store st, Req r, boolean in) {
        JsonObject set = null;
        for (JsonObject o : st.attendanceSettings) if (o.get("settingsId").getAsInt() == r.i("settingsId", 0)) set = o;
        if (set == null || set.get("companyId").getAsInt() != st.user(r.uid()).companyId) throw new ApiError(1012, "考勤点不存在");
        double lat = r.d("signLatitude"), lng = r.d("signLongitude");
        if (distance(lat, lng, set.get("signLatitude").getAsDouble(), set.get("signLongitude").getAsDouble()) > set.get("errorRange").getAsInt())
            throw new ApiError(1013, "未进入考勤范围");
        long now = st.now();
        Sign g = signOf(st, r.uid(), Store.day(now));
        if (g == null) {
            g = new Sign();
            g.userId = r.uid();
            g.day = Store.day(now);
            st.signs.add(g);
        }
        g.settingsId = set.get("settingsId").getAsInt();
        if (in) {
            if (g.signinTime > 0) throw new ApiError(1014, "今日已签到");
            g.signinTime = now;
            g.inLat = lat;
            g.inLng = lng;
            g.inLocation = r.s("signLocation");
        } else {
            g.signoutTime = now;
            g.outLat = lat;
            g.outLng = lng;
            g.outLocation = r.s("signLocation");
        }
        return setting(set);
    }

    /** Metres between two points on a sphere of the earth's radius. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    static Sign signOf(Store st, int userId, String day) {
        for (Sign g : st.signs) if (g.userId == userId && g.day.equals(day)) return g;
        return null;
    }

    /** Minutes late (>0) from the setting's workStart on the sign's day; 0 when on time or unsigned. */
    static int lateMinutes(Store st, Sign g) {
        long start = Store.time(g.day + " " + settingOf(st, g.userId).get("workStart").getAsString());
        return g.signinTime > start ? (int) ((g.signinTime - start + 59_999) / 60_000) : 0;
    }

    static int earlyMinutes(Store st, Sign g) {
        long end = Store.time(g.day + " " + settingOf(st, g.userId).get("workEnd").getAsString());
        return g.signoutTime > 0 && g.signoutTime < end ? (int) ((end - g.signoutTime + 59_999) / 60_000) : 0;
    }

    private static Map<String, Object> signInfo(Store st, Sign g) {
        int late = lateMinutes(st, g), early = earlyMinutes(st, g);
        return m("companyId", st.user(g.userId).companyId, "userId", g.userId, "signTime", Store.time(g.day),
                "signinTime", g.signinTime, "signoutTime", g.signoutTime, "lateOn", late > 0 ? 1 : 0, "lateonMinute", late,
                "earlyOff", early > 0 ? 1 : 0, "earlyoffMinute", early,
                "nosignNum", (g.signinTime == 0 ? 1 : 0) + (g.signoutTime == 0 ? 1 : 0));
    }

    /** A user's sign-in and sign-out of a day as status records (workType attendance). */
    static List<Object> signRecords(Store st, int userId, String day) {
        List<Object> out = new ArrayList<>();
        Sign g = signOf(st, userId, day);
        if (g != null && g.signinTime > 0)
            out.add(m("workType", "attendance", "signType", "SIGNIN", "signInTime", g.signinTime, "signinLocation", g.inLocation,
                    "signinLatitude", g.inLat, "signinLongitude", g.inLng, "lateOn", lateMinutes(st, g) > 0, "check", true));
        if (g != null && g.signoutTime > 0)
            out.add(m("workType", "attendance", "signType", "SIGNOUT", "signOutTime", g.signoutTime, "signoutLocation", g.outLocation,
                    "signoutLatitude", g.outLat, "signoutLongitude", g.outLng, "earlyOff", earlyMinutes(st, g) > 0, "check", true));
        return out;
    }

    /** [from, to) of the DAY, WEEK (Monday first) or MONTH that holds the time. */
    static long[] period(String time, String cycle) {
        Calendar c = Store.cal(Store.dayStart(Store.time(time)));
        if (cycle.equals("WEEK")) {
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            long from = c.getTimeInMillis();
            c.add(Calendar.DAY_OF_MONTH, 7);
            return new long[]{from, c.getTimeInMillis()};
        }
        if (cycle.equals("MONTH")) {
            c.set(Calendar.DAY_OF_MONTH, 1);
            long from = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
            return new long[]{from, c.getTimeInMillis()};
        }
        long from = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new long[]{from, c.getTimeInMillis()};
    }

    /** Working days of the period that are over (or today, once its workEnd has passed). */
    static List<String> workdays(Store st, long[] p, int userId) {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (long d = p[0]; d < p[1]; d = Store.dayStart(d + DAY + 3_600_000L)) {
            int dow = Store.cal(d).get(Calendar.DAY_OF_WEEK);
            String day = Store.day(d);
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) continue;
            if (Store.time(day + " " + settingOf(st, userId).get("workEnd").getAsString()) > now) break;
            out.add(day);
        }
        return out;
    }

    private static long[] period(Req r) {
        String time = r.has("statisticsTime") ? r.s("statisticsTime") : r.need("searchTime");
        return period(time, r.has("cycleType") ? r.s("cycleType") : r.has("searchTimeType") ? r.s("searchTimeType") : "DAY");
    }

    static List<Sign> signs(Store st, int userId, long[] p) {
        List<Sign> out = new ArrayList<>();
        for (Sign g : st.signs) {
            long d = Store.time(g.day);
            if (g.userId == userId && d >= p[0] && d < p[1]) out.add(g);
        }
        out.sort(Comparator.comparing((Sign g) -> g.day));
        return out;
    }

    private static int missing(Store st, int userId, long[] p) {
        int n = 0;
        for (String day : workdays(st, p, userId)) {
            Sign g = signOf(st, userId, day);
            n += g == null ? 2 : (g.signinTime == 0 ? 1 : 0) + (g.signoutTime == 0 ? 1 : 0);
        }
        return n;
    }

    static List<Work> items(Store st, String type, int userId, long[] p) {
        List<Work> out = new ArrayList<>();
        for (Work w : st.works)
            if (!w.deleted && w.userId == userId && w.type.equals(type) && (type.equals("leave")
                    ? w.status.equals("PASS") && WorkApi.num(w, "startTime") < p[1] && WorkApi.num(w, "endTime") >= p[0]
                    : WorkApi.at(w) >= p[0] && WorkApi.at(w) < p[1])) out.add(w);
        return out;
    }

    private static Object statistics(Store st, Req r) {
        long[] p = period(r);
        int dept = r.i("departmentId", -1), only = r.i("userId", 0);
        List<Object> out = new ArrayList<>();
        int[] total = new int[5];
        for (User u : st.colleagues(r.uid())) {
            if (only > 0 ? u.userId != only : dept > 0 && !st.subtree(dept).contains(u.departmentId)) continue;
            int late = 0, early = 0;
            for (Sign g : signs(st, u.userId, p)) {
                late += lateMinutes(st, g) > 0 ? 1 : 0;
                early += earlyMinutes(st, g) > 0 ? 1 : 0;
            }
            int[] row = {early, items(st, "fieldwork", u.userId, p).size(), late, items(st, "leave", u.userId, p).size(), missing(st, u.userId, p)};
            for (int i = 0; i < 5; i++) total[i] += row[i];
            out.add(m("departmentName", st.dept(u.departmentId).departmentName, "name", u.name, "userId", u.userId,
                    "earlyOff", row[0], "fieldworkNum", row[1], "lateOn", row[2], "leave", row[3], "nosignNum", row[4]));
        }
        out.add(0, m("departmentName", dept > 0 ? st.dept(dept).departmentName : "全部", "name", "合计", "userId", 0,
                "earlyOff", total[0], "fieldworkNum", total[1], "lateOn", total[2], "leave", total[3], "nosignNum", total[4]));
        return out;
    }

    private static Object detail(Store st, Req r, String kind) {
        long[] p = period(r);
        int userId = r.i("userId", r.uid());
        List<Object> items = new ArrayList<>();
        int total = 0;
        if (kind.equals("nosign")) {
            for (String day : workdays(st, p, userId)) {
                Sign g = signOf(st, userId, day);
                if (g != null && g.signinTime > 0 && g.signoutTime > 0) continue;
                items.add(g == null ? m("userId", userId, "signTime", Store.time(day), "nosignNum", 2) : signInfo(st, g));
                total += g == null ? 2 : (g.signinTime == 0 ? 1 : 0) + (g.signoutTime == 0 ? 1 : 0);
            }
        } else {
            for (Sign g : signs(st, userId, p)) {
                int minutes = kind.equals("late") ? lateMinutes(st, g) : earlyMinutes(st, g);
                if (minutes == 0) continue;
                items.add(signInfo(st, g));
                total += minutes;
            }
        }
        return m("detail", items, "total", total);
    }

    private static Map<String, Object> member(Store st, Dept d) {
        List<Object> children = new ArrayList<>();
        for (Dept c : st.departments) if (c.parentId == d.departmentId) children.add(member(st, c));
        for (User u : st.users)
            if (u.departmentId == d.departmentId && !u.disabled)
                children.add(m("objectId", u.userId, "objectName", u.name, "resultType", "USER", "childrenMembers", new ArrayList<>()));
        return m("objectId", d.departmentId, "objectName", d.departmentName, "resultType", "DEPARTMENT", "childrenMembers", children);
    }

    // endregion

    // region plans, salary, notices

    private static Plan fill(Store st, Plan p, Req r) {
        p.planTime = Store.time(r.need("planTime"));
        p.title = r.need("planTitle");
        p.content = r.s("planContent");
        p.remind = r.s("remind");
        p.remindTime = r.has("remindTime") ? Store.time(r.s("remindTime")) : -1;
        p.updateTime = st.now();
        return p;
    }

    private static Plan plan(Store st, Req r) {
        for (Plan p : st.plans) if (p.workPlanId == r.l("workPlanId", 0) && p.userId == r.uid()) return p;
        throw new ApiError(1004, "计划不存在");
    }

    private static List<Plan> plans(Store st, int userId) {
        List<Plan> out = new ArrayList<>();
        for (Plan p : st.plans) if (p.userId == userId) out.add(p);
        out.sort(Comparator.comparingLong(p -> p.planTime));
        return out;
    }

    static String planStatus(Plan p) {
        return p.status.equals("WAIT") && p.planTime < System.currentTimeMillis() ? "OVERDUE" : p.status;
    }

    private static Map<String, Object> plan(Store st, Plan p) {
        return m("companyId", st.user(p.userId).companyId, "createBy", p.userId, "createTime", p.createTime, "deleted", false,
                "planContent", p.content, "planTime", p.planTime, "planTitle", p.title, "updateTime", p.updateTime,
                "userId", p.userId, "workPlanId", p.workPlanId, "remind", p.remind, "remindTime", p.remindTime,
                "planStatus", planStatus(p));
    }

    /** One salary slip per paid user for a payroll month of the seed. */
    static void addPayroll(Store st, JsonObject payroll) {
        String month = payroll.get("month").getAsString();
        for (User u : st.users) {
            if (u.pay <= 0) continue;
            JsonArray allowances = new JsonArray(), withholds = new JsonArray();
            double added = 0;
            for (JsonElement e : payroll.getAsJsonArray("allowances")) {
                JsonArray a = e.getAsJsonArray();
                added += a.get(1).getAsDouble();
                allowances.add(item(a.get(0).getAsString(), a.get(1).getAsDouble()));
            }
            double social = round(u.pay * payroll.get("socialRate").getAsDouble());
            double tax = round(Math.max(0, u.pay + added - social - 5000) * 0.03);
            withholds.add(item("社会保险", social));
            withholds.add(item("个人所得税", tax));
            JsonObject o = new JsonObject();
            o.addProperty("salaryId", st.nextId++);
            o.addProperty("userId", u.userId);
            o.addProperty("payTime", Store.time(payroll.get("payTime").getAsString()));
            String title = month.replaceFirst("(\\d+)-(\\d+)", "$1年$2月");
            o.addProperty("title", title + "工资条");
            o.addProperty("content", u.name + "，您" + title + "的工资已发放，如有疑问请联系人事部。");
            o.addProperty("pay", u.pay);
            o.addProperty("actualMoney", round(u.pay + added - social - tax));
            o.addProperty("deduceMoney", round(social + tax));
            o.add("allowanceList", allowances);
            o.add("withholdList", withholds);
            st.salaries.add(o);
        }
    }

    private static JsonObject item(String name, double money) {
        JsonObject o = new JsonObject();
        o.addProperty("money", money);
        o.addProperty("salaryEachName", name);
        return o;
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static List<JsonObject> salaries(Store st, int userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : st.salaries) if (o.get("userId").getAsInt() == userId) out.add(o);
        out.sort(Comparator.comparingLong((JsonObject o) -> o.get("payTime").getAsLong()).reversed());
        return out;
    }

    private static List<JsonObject> notices(Store st, int userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : st.notices) {
            User by = st.user(n.get("createBy").getAsInt());
            if (by.companyId != st.user(userId).companyId) continue;
            JsonObject o = n.deepCopy();
            long time = Store.time(n.get("noticeTime").getAsString());
            o.addProperty("companyId", by.companyId);
            o.addProperty("deleted", false);
            o.addProperty("userName", by.name);
            o.addProperty("userAvatar", by.avatar);
            o.addProperty("imagesData", "");
            o.addProperty("noticeTime", time);
            o.addProperty("createTime", time);
            o.addProperty("updateTime", time);
            out.add(o);
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> o.get("noticeTime").getAsLong()).reversed());
        return out;
    }

    private static JsonObject read(Store st, JsonObject o, Req r) {
        st.reads.add((o.has("noticeId") ? "notice:" + o.get("noticeId") : "salary:" + o.get("salaryId")) + ":" + r.uid());
        return o;
    }

    private static Object indicator(Store st, int userId) {
        boolean notice = false, salary = false;
        for (JsonObject o : notices(st, userId)) notice |= !st.reads.contains("notice:" + o.get("noticeId") + ":" + userId);
        for (JsonObject o : salaries(st, userId)) salary |= !st.reads.contains("salary:" + o.get("salaryId") + ":" + userId);
        return m("noticeNotReadFlag", notice, "salaryNotReadFlag", salary);
    }

    // endregion
}
