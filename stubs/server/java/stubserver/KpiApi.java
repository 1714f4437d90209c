/*
 * KPI rounds, self and leader assessments, ranks and work summaries of the replacement company
 * server used by the tests and by the start; not the real service. An achievement is one user's
 * scores in one round; the general score counts once the leader has scored.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.Store.Sign;
import stubserver.Store.User;
import stubserver.Store.Work;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.m;
import static stubserver.StubServer.page;

class KpiApi {

    static void register(StubServer s) {
        Store st = s.st();
        String a = "front/achievement/";
        s.route(a + "achievement/findUserAchievement", r -> {
            JsonObject o = achievement(st, r.i("userId", 0), r.i("achievementSettingId", 0));
            return o == null ? m("achievementUser", m("achievementSettingId", r.i("achievementSettingId", 0), "needTodo", false))
                    : kpiJson(st, allowed(st, o, r.uid()), r.uid());
        });
        s.route(a + "achievement/findUserAchievementDetail", r -> {
            JsonObject o = achievement(st, r.i("userId", 0), r.i("achievementSettingId", 0));
            if (o == null) throw new ApiError(1004, "考核记录不存在");
            return kpiJson(st, allowed(st, o, r.uid()), r.uid());
        });
        s.route(a + "achievement/findRankList", r -> ranks(st, r));
        s.route(a + "setting/findSettingList", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject set : settings(st)) if (involved(st, set, r.uid())) out.add(record(st, set, r.uid()));
            return page(out, r);
        });
        s.route(a + "setting/findLastSetting", r -> settings(st).isEmpty() ? null : record(st, settings(st).get(0), r.uid()));
        s.route(a + "achievement/findSubordinateAchievement", r -> {
            int leader = r.i("userId", 0), set = r.i("achievementSettingId", 0);
            Map<Integer, List<Object>> byDept = new LinkedHashMap<>();
            for (JsonObject o : st.achievements)
                if (o.get("achievementSettingId").getAsInt() == set && o.get("leaderId").getAsInt() == leader)
                    byDept.computeIfAbsent(o.get("departmentId").getAsInt(), k -> new ArrayList<>()).add(kpiJson(st, o, r.uid()));
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Integer, List<Object>> e : byDept.entrySet())
                out.add(m("departmentId", e.getKey(), "departmentName", st.dept(e.getKey()).departmentName, "userAchievementList", e.getValue()));
            return out;
        });
        s.route(a + "achievement/findWorkSummary",
                r -> workSummary(st, r.i("userId", 0), Store.time(r.need("startTime")), Store.time(r.need("endTime"))));
        s.route(a + "achievement/submitDefineScore", r -> submitScores(st, r));
    }

    /** Adds a KPI round and one achievement per assessed user, with the seed's scores if any. */
    static void addKpiSetting(Store st, JsonObject set) {
        st.kpiSettings.add(set);
        int id = set.get("achievementSettingId").getAsInt();
        for (JsonElement e : set.getAsJsonArray("userIds")) {
            User u = st.user(e.getAsInt());
            Integer leader = st.leaderOf(u.userId);
            JsonObject a = new JsonObject(), seeded = new JsonObject();
            for (JsonElement sc : st.kpi.getAsJsonArray("scores"))
                if (sc.getAsJsonObject().get("achievementSettingId").getAsInt() == id && sc.getAsJsonObject().get("userId").getAsInt() == u.userId)
                    seeded = sc.getAsJsonObject();
            a.addProperty("achievementSettingId", id);
            a.addProperty("userId", u.userId);
            a.addProperty("leaderId", leader == null ? 0 : leader);
            a.addProperty("departmentId", u.departmentId);
            a.addProperty("employeeCompleted", seeded.has("employee"));
            a.addProperty("leaderCompleted", seeded.has("leader"));
            a.addProperty("workScore", seeded.has("workScore") ? seeded.get("workScore").getAsInt() : 100);
            a.addProperty("summary", seeded.has("summary") ? seeded.get("summary").getAsString() : "");
            a.addProperty("updateTime", Store.time(set.get("updateTime").getAsString()));
            JsonArray defines = new JsonArray();
            int i = 0;
            for (JsonArray sub : subItems(st)) {
                JsonObject d = new JsonObject();
                d.addProperty("employeeScore", seeded.has("employee") ? seeded.getAsJsonArray("employee").get(i).getAsInt() : 0);
                d.addProperty("leaderScore", seeded.has("leader") ? seeded.getAsJsonArray("leader").get(i).getAsInt() : 0);
                d.addProperty("employeeReason", "");
                d.addProperty("leaderReason", "");
                d.addProperty("subitemId", sub.get(0).getAsInt());
                defines.add(d);
                i++;
            }
            a.add("defines", defines);
            st.achievements.add(a);
        }
    }

    private static List<JsonArray> subItems(Store st) {
        List<JsonArray> out = new ArrayList<>();
        for (JsonElement main : st.kpi.getAsJsonArray("mainItems"))
            for (JsonElement sub : main.getAsJsonObject().getAsJsonArray("subs")) out.add(sub.getAsJsonArray());
        return out;
    }

    private static List<JsonObject> settings(Store st) {
        List<JsonObject> out = new ArrayList<>(st.kpiSettings);
        out.sort(Comparator.comparingLong((JsonObject o) -> Store.time(o.get("updateTime").getAsString())).reversed());
        return out;
    }

    private static JsonObject achievement(Store st, int userId, int settingId) {
        for (JsonObject o : st.achievements)
            if (o.get("userId").getAsInt() == userId && o.get("achievementSettingId").getAsInt() == settingId) return o;
        return null;
    }

    /** Colleagues may read an assessment (the rank list opens any of them); only its two parties score it. */
    private static JsonObject allowed(Store st, JsonObject o, int viewer) {
        if (st.user(o.get("userId").getAsInt()).companyId != st.user(viewer).companyId) throw new ApiError(1009, "无权查看");
        return o;
    }

    private static int sum(JsonObject a, String key) {
        int n = 0;
        for (JsonElement d : a.getAsJsonArray("defines")) n += d.getAsJsonObject().get(key).getAsInt();
        return n;
    }

    /** Leader scores (out of 80 in the seed) plus the work score weighted by workScoreRate; -1 until the leader is done. */
    static float generalScore(Store st, JsonObject a) {
        if (!a.get("leaderCompleted").getAsBoolean()) return -1f;
        return (float) (sum(a, "leaderScore") + a.get("workScore").getAsInt() * st.kpi.get("workScoreRate").getAsDouble());
    }

    private static List<JsonObject> ranked(Store st, int settingId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : st.achievements)
            if (o.get("achievementSettingId").getAsInt() == settingId && generalScore(st, o) >= 0) out.add(o);
        out.sort(Comparator.comparingDouble((JsonObject o) -> generalScore(st, o)).reversed());
        return out;
    }

    static Map<String, Object> kpiJson(Store st, JsonObject a, int viewer) {
        int settingId = a.get("achievementSettingId").getAsInt(), userId = a.get("userId").getAsInt();
        long time = a.get("updateTime").getAsLong();
        List<Object> mains = new ArrayList<>();
        int i = 0;
        for (JsonElement me : st.kpi.getAsJsonArray("mainItems")) {
            JsonObject main = me.getAsJsonObject();
            List<Object> subs = new ArrayList<>();
            int max = 0;
            for (JsonElement se : main.getAsJsonArray("subs")) {
                JsonArray sub = se.getAsJsonArray();
                JsonObject d = a.getAsJsonArray("defines").get(i++).getAsJsonObject();
                max += sub.get(2).getAsInt();
                subs.add(m("achievementSettingId", settingId, "mainitemId", main.get("mainitemId").getAsInt(),
                        "subitemId", sub.get(0).getAsInt(), "subitemName", sub.get(1).getAsString(), "subitemScore", sub.get(2).getAsInt(),
                        "defineScore", m("employeeReason", d.get("employeeReason").getAsString(), "employeeScore", d.get("employeeScore").getAsInt(),
                                "leaderReason", d.get("leaderReason").getAsString(), "leaderScore", d.get("leaderScore").getAsInt(),
                                "userId", userId)));
            }
            mains.add(m("achievementSettingId", settingId, "createTime", time, "mainItemRate", main.get("mainItemRate").getAsFloat(),
                    "mainitemId", main.get("mainitemId").getAsInt(), "mainitemName", main.get("mainitemName").getAsString(),
                    "mainitemScore", max, "subItems", subs));
        }
        User u = st.user(userId);
        return m("achievementUser", m("achievementSettingId", settingId, "departmentId", a.get("departmentId").getAsInt(),
                        "employeeCompleted", a.get("employeeCompleted").getAsBoolean(), "employeeId", userId,
                        "employeeTotalScore", sum(a, "employeeScore"), "generalScore", generalScore(st, a),
                        "leaderCompleted", a.get("leaderCompleted").getAsBoolean(), "leaderId", a.get("leaderId").getAsInt(),
                        "leaderTotalScore", sum(a, "leaderScore"), "rankingNum", ranked(st, settingId).indexOf(a) + 1,
                        "updateTime", time, "needTodo", true),
                "userModel", AccountApi.user(st, u, viewer), "mainItems", mains,
                "personSummary", m("achievementSettingId", settingId, "summary", a.get("summary").getAsString(), "createBy", u.name,
                        "createTime", time, "userId", userId),
                "workScoreModel", m("userWorkScore", a.get("workScore").getAsFloat(),
                        "workScoreRate", st.kpi.get("workScoreRate").getAsFloat(), "containsWorkScore", true));
    }

    private static boolean involved(Store st, JsonObject set, int viewer) {
        for (JsonObject o : st.achievements)
            if (o.get("achievementSettingId").equals(set.get("achievementSettingId"))
                    && (o.get("userId").getAsInt() == viewer || o.get("leaderId").getAsInt() == viewer)) return true;
        return false;
    }

    /** The viewer's open KPI work: own self-assessments and subordinates waiting for the leader's score. */
    private static List<JsonObject> pending(Store st, int viewer, int settingId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : st.achievements) {
            if (settingId > 0 && o.get("achievementSettingId").getAsInt() != settingId) continue;
            boolean self = o.get("userId").getAsInt() == viewer && !o.get("employeeCompleted").getAsBoolean();
            boolean lead = o.get("leaderId").getAsInt() == viewer && o.get("employeeCompleted").getAsBoolean()
                    && !o.get("leaderCompleted").getAsBoolean();
            if (self || lead) out.add(o);
        }
        return out;
    }

    static Map<String, Object> kpiSummary(Store st, int viewer) {
        List<JsonObject> list = pending(st, viewer, 0);
        String content = "";
        long time = 0;
        for (JsonObject o : list)
            if (o.get("updateTime").getAsLong() >= time) {
                time = o.get("updateTime").getAsLong();
                String name = "";
                for (JsonObject set : st.kpiSettings)
                    if (set.get("achievementSettingId").equals(o.get("achievementSettingId"))) name = set.get("achievementName").getAsString();
                int userId = o.get("userId").getAsInt();
                content = userId == viewer ? name + "待您自评" : name + "：" + st.user(userId).name + "待您评分";
            }
        return m("content", content, "sendTime", time, "waitNum", list.size(), "workType", "achievement");
    }

    private static Map<String, Object> record(Store st, JsonObject set, int viewer) {
        int id = set.get("achievementSettingId").getAsInt();
        List<Object> users = new ArrayList<>();
        List<Integer> depts = new ArrayList<>();
        for (JsonElement e : set.getAsJsonArray("userIds")) {
            User u = st.user(e.getAsInt());
            users.add(AccountApi.user(st, u, viewer));
            if (!depts.contains(u.departmentId)) depts.add(u.departmentId);
        }
        return m("achievementName", set.get("achievementName").getAsString(), "achievementSettingId", id,
                "achievementTemplateId", set.get("templateId").getAsInt(), "achievementTemplateName", set.get("templateName").getAsString(),
                "achievementTimeType", set.get("achievementTimeType").getAsString(), "achievementUsers", users,
                "achievementYear", set.get("achievementYear").getAsInt(), "defineModuleName", "", "departmentIds", depts,
                "detailTime", set.get("detailTime").getAsString(), "note", "", "publishState", true,
                "completed", pending(st, viewer, id).isEmpty(), "updateTime", Store.time(set.get("updateTime").getAsString()));
    }

    private static Object ranks(Store st, Req r) {
        List<Object> out = new ArrayList<>();
        for (JsonObject set : st.kpiSettings) {
            if (!set.get("achievementYear").getAsString().equals(r.s("achievementYear"))
                    || !set.get("achievementTimeType").getAsString().equals(r.s("achievementTimeType"))
                    || !set.get("detailTime").getAsString().equals(r.s("detailTime"))) continue;
            int dept = r.i("departmentId", 0);
            for (JsonObject o : ranked(st, set.get("achievementSettingId").getAsInt())) {
                if (dept > 0 && !st.subtree(dept).contains(o.get("departmentId").getAsInt())) continue;
                Map<String, Object> k = kpiJson(st, o, r.uid());
                @SuppressWarnings("unchecked") Map<String, Object> au = (Map<String, Object>) k.get("achievementUser");
                au.put("rankingNum", out.size() + 1);
                out.add(k);
            }
        }
        return page(out, r);
    }

    private static Object workSummary(Store st, int userId, long from, long to) {
        User u = st.user(userId);
        long[] p = {from, to + 1};
        int late = 0, early = 0, attended = 0;
        for (Sign g : OfficeApi.signs(st, u.userId, p)) {
            late += OfficeApi.lateMinutes(st, g) > 0 ? 1 : 0;
            early += OfficeApi.earlyMinutes(st, g) > 0 ? 1 : 0;
            attended += g.signinTime > 0 ? 1 : 0;
        }
        float leaveDays = 0;
        for (Work w : OfficeApi.items(st, "leave", userId, p)) leaveDays += Float.parseFloat(w.field("totalDay"));
        int absent = 0;
        for (String day : OfficeApi.workdays(st, new long[]{Store.dayStart(from), p[1]}, userId))
            absent += OfficeApi.signOf(st, userId, day) == null ? 1 : 0;
        return m("attendanceNums", attended, "beLateNums", late, "diaryNums", OfficeApi.items(st, "diary", userId, p).size(),
                "fieldworkNums", OfficeApi.items(st, "fieldwork", userId, p).size(), "leaveEarlyNums", early, "leaveNums", leaveDays,
                "noAttendanceNums", absent);
    }

    private static Object submitScores(Store st, Req r) {
        JsonObject data = new JsonParser().parse(r.need("data")).getAsJsonObject();
        JsonObject au = data.getAsJsonObject("achievementUser");
        int userId = au.get("employeeId").getAsInt();
        JsonObject a = achievement(st, userId, au.get("achievementSettingId").getAsInt());
        if (a == null) throw new ApiError(1004, "考核记录不存在");
        boolean self = "true".equals(r.s("employeeCompleted")), lead = "true".equals(r.s("leaderCompleted"));
        if (self && (userId != r.uid() || a.get("employeeCompleted").getAsBoolean())) throw new ApiError(1015, "无需自评");
        if (lead && (a.get("leaderId").getAsInt() != r.uid() || !a.get("employeeCompleted").getAsBoolean()
                || a.get("leaderCompleted").getAsBoolean())) throw new ApiError(1015, "无需评分");
        if (!self && !lead) throw new ApiError(1002, "参数错误");
        String who = self ? "employee" : "leader";
        Map<Integer, JsonObject> sent = new LinkedHashMap<>();
        for (JsonElement main : data.getAsJsonArray("mainItems"))
            for (JsonElement sub : main.getAsJsonObject().getAsJsonArray("subItems"))
                sent.put(sub.getAsJsonObject().get("subitemId").getAsInt(), sub.getAsJsonObject().getAsJsonObject("defineScore"));
        int i = 0;
        for (JsonArray sub : subItems(st)) {
            JsonObject d = sent.get(sub.get(0).getAsInt());
            JsonObject mine = a.getAsJsonArray("defines").get(i++).getAsJsonObject();
            int score = d == null || !d.has(who + "Score") ? 0 : d.get(who + "Score").getAsInt();
            if (score < 0 || score > sub.get(2).getAsInt())
                throw new ApiError(1016, sub.get(1).getAsString() + "的分数应在0到" + sub.get(2) + "之间");
            mine.addProperty(who + "Score", score);
            mine.addProperty(who + "Reason", d.has(who + "Reason") ? d.get(who + "Reason").getAsString() : "");
        }
        if (self && data.has("personSummary")) a.addProperty("summary", data.getAsJsonObject("personSummary").get("summary").getAsString());
        a.addProperty(who + "Completed", true);
        a.addProperty("updateTime", st.now());
        return null;
    }

}
