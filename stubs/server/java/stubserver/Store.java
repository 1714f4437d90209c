/*
 * State of the replacement company server (with update host and Mob weather API) used by the
 * tests and by the start; not the real service. load() reads seed.json; tests read the state
 * through the public fields and getters, holding the lock on this object if the app runs alongside.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    public static class User {
        public int userId, departmentId, companyId;
        public String username, password, name, gender, position, birth, level, avatar = "", pushCid = "";
        public double pay;
        public boolean disabled;
        public Set<Integer> follows = new HashSet<>();
        public JsonArray courses = new JsonArray();
    }

    public static class Dept {
        public int departmentId, parentId, managerId, companyId;
        public String departmentName;
    }

    public static class Approver {
        public int userId, order, changeTimes;
        /** WAIT: this approver's turn; APPROVING: a later turn; PASS or REFUSED once decided. */
        public String status;
        public long time;
        public String changeTo = "";
    }

    public static class Executor {
        public int userId;
        /** WAIT, then CONFIRM, then COMPLETED. */
        public String status = "WAIT";
        public long time;
    }

    /** A journal (diary), task, leave, loan, reimbursement, general application or fieldwork. */
    public static class Work {
        public String type;
        public int id, userId;
        public long createTime, updateTime;
        public String content = "", imagesData = "";
        /** APPROVING, PASS or REFUSED for the approval types; tasks compute theirs. */
        public String status = "";
        public List<Integer> visibles = new ArrayList<>();
        /** The type's own request fields as sent, e.g. leaveType, startTime, loanAmount. */
        public Map<String, String> fields = new LinkedHashMap<>();
        public List<Approver> approvers = new ArrayList<>();
        public List<Executor> executors = new ArrayList<>();
        /** Task actions in order: each entry is an executor's CONFIRM or COMPLETED. */
        public List<Executor> log = new ArrayList<>();
        public boolean deleted;

        public String field(String k) {
            String v = fields.get(k);
            return v == null ? "" : v;
        }
    }

    public static class Comment {
        public long id;
        public String type, text;
        public int workId, userId;
        public long time;
        public Set<Integer> readBy = new HashSet<>();
    }

    public static class Sign {
        public int userId, settingsId;
        public String day;
        public long signinTime, signoutTime;
        public double inLat, inLng, outLat, outLng;
        public String inLocation = "", outLocation = "";
    }

    public static class Plan {
        public long workPlanId;
        public int userId;
        public String title = "", content = "", remind = "";
        /** WAIT or COMPLETED; OVERDUE is computed from planTime. */
        public String status = "WAIT";
        public long planTime, remindTime = -1, createTime, updateTime;
    }

    public static class FileData {
        public String contentType;
        public byte[] bytes;
    }

    public final List<JsonObject> companies = new ArrayList<>();
    public final List<Dept> departments = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<Work> works = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Sign> signs = new ArrayList<>();
    public final List<Plan> plans = new ArrayList<>();
    public final List<JsonObject> attendanceSettings = new ArrayList<>(), labels = new ArrayList<>(),
            customers = new ArrayList<>(), notices = new ArrayList<>(), policies = new ArrayList<>(),
            advertisements = new ArrayList<>(), salaries = new ArrayList<>(), versions = new ArrayList<>(),
            weather = new ArrayList<>(), kpiSettings = new ArrayList<>(), achievements = new ArrayList<>();
    /** Sent feedback and company registrations, as received. */
    public final List<Map<String, String>> feedbacks = new ArrayList<>(), registrations = new ArrayList<>();
    /** Uploaded files by the path the pojos carry, e.g. /upload/3/a.jpg. */
    public final Map<String, FileData> files = new HashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    public final Map<String, String> codes = new HashMap<>();
    /** "notice:ID:USER" and "salary:ID:USER" once the user read it. */
    public final Set<String> reads = new HashSet<>();
    public JsonObject kpi;
    int nextId;
    private long lastTime;

    Store() {
        load();
    }

    /** Clears everything and reads seed.json again. */
    public synchronized void load() {
        for (List<?> l : new List<?>[]{companies, departments, users, works, comments, signs, plans, attendanceSettings,
                labels, customers, notices, policies, advertisements, salaries, versions, weather, kpiSettings,
                achievements, feedbacks, registrations}) l.clear();
        files.clear();
        tokens.clear();
        codes.clear();
        reads.clear();
        nextId = 100;
        JsonObject seed;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            seed = new JsonParser().parse(new String(StubServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("stubserver/seed.json not found", e);
        }
        for (JsonElement e : seed.getAsJsonArray("companies")) companies.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("departments")) departments.add(StubServer.GSON.fromJson(e, Dept.class));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = StubServer.GSON.fromJson(o, User.class);
            u.companyId = dept(u.departmentId).companyId;
            users.add(u);
        }
        for (String k : new String[]{"attendanceSettings", "labels", "customers", "notices", "policies",
                "advertisements", "versions", "weather"}) {
            List<JsonObject> into = k.equals("attendanceSettings") ? attendanceSettings : k.equals("labels") ? labels
                    : k.equals("customers") ? customers : k.equals("notices") ? notices : k.equals("policies") ? policies
                    : k.equals("advertisements") ? advertisements : k.equals("versions") ? versions : weather;
            for (JsonElement e : seed.getAsJsonArray(k)) into.add(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("payrolls")) OfficeApi.addPayroll(this, e.getAsJsonObject());
        kpi = seed.getAsJsonObject("kpi");
        for (JsonElement e : kpi.getAsJsonArray("settings")) KpiApi.addKpiSetting(this, e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("works")) {
            JsonObject o = e.getAsJsonObject();
            StubServer.Req r = new StubServer.Req("POST", "seed");
            r.userId = o.get("userId").getAsInt();
            for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("params").entrySet())
                r.params.put(p.getKey(), p.getValue().getAsString());
            Work w = WorkApi.add(this, o.get("type").getAsString(), r);
            w.createTime = w.updateTime = time(o.get("time").getAsString());
        }
        lastTime = 0;
    }

    // region lookups

    public synchronized User user(int id) {
        for (User u : users) if (u.userId == id) return u;
        throw new StubServer.ApiError(1004, "用户不存在");
    }

    public synchronized User userByPhone(String phone) {
        for (User u : users) if (u.username.equals(phone)) return u;
        return null;
    }

    public synchronized Dept dept(int id) {
        for (Dept d : departments) if (d.departmentId == id) return d;
        throw new StubServer.ApiError(1004, "部门不存在");
    }

    public synchronized JsonObject company(int id) {
        for (JsonObject c : companies) if (c.get("companyId").getAsInt() == id) return c;
        throw new StubServer.ApiError(1004, "公司不存在");
    }

    /** Users of the same company as the viewer, including the viewer. */
    List<User> colleagues(int viewer) {
        int company = user(viewer).companyId;
        List<User> out = new ArrayList<>();
        for (User u : users) if (u.companyId == company && !u.disabled) out.add(u);
        return out;
    }

    /** The department's manager, or for a manager the parent's manager, or the company boss. */
    public synchronized Integer leaderOf(int userId) {
        User u = user(userId);
        Dept d = dept(u.departmentId);
        while (true) {
            if (d.managerId != userId && d.managerId > 0) return d.managerId;
            if (d.parentId <= 0) break;
            d = dept(d.parentId);
        }
        int boss = company(u.companyId).get("bossId").getAsInt();
        return boss == userId ? null : boss;
    }

    /** True if leader is above userId in the chain of leaders. */
    boolean leads(int leader, int userId) {
        Integer l = leaderOf(userId);
        for (int depth = 0; l != null && depth < 20; depth++) {
            if (l == leader) return true;
            l = leaderOf(l);
        }
        return false;
    }

    /** The department and all below it. */
    Set<Integer> subtree(int deptId) {
        Set<Integer> out = new HashSet<>();
        out.add(deptId);
        for (boolean grown = true; grown; ) {
            grown = false;
            for (Dept d : departments) if (out.contains(d.parentId) && out.add(d.departmentId)) grown = true;
        }
        return out;
    }

    public synchronized Work work(String type, int id) {
        for (Work w : works) if (w.id == id && w.type.equals(type) && !w.deleted) return w;
        return null;
    }

    // endregion

    // region helpers

    /** The time of a new event: strictly increasing, so cursors over times never tie. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static final Pattern INT = Pattern.compile("-?\\d+");

    /** All whole numbers in a value such as "[1, 2]", "1,2" or "3". */
    static List<Integer> ints(String s) {
        List<Integer> out = new ArrayList<>();
        Matcher m = INT.matcher(s == null ? "" : s);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    private static final String[] FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM"};

    /** Parses epoch milliseconds or local "yyyy-MM-dd[ HH:mm[:ss]]" / "yyyy-MM" text. */
    static long time(String s) {
        s = s.trim();
        if (s.matches("\\d{9,}")) return Long.parseLong(s);
        for (String f : FORMATS) {
            if (s.length() != f.length()) continue;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f);
                sdf.setLenient(false);
                return sdf.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        throw new StubServer.ApiError(1002, "时间格式错误：" + s);
    }

    static String format(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(t);
    }

    static String day(long t) {
        return format(t, "yyyy-MM-dd");
    }

    static long dayStart(long t) {
        return time(day(t));
    }

    static Calendar cal(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return c;
    }

    // endregion
}
