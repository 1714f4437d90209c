/*
 * Accounts, company, contacts, attention and advertisements of the replacement company server used
 * by the tests and by the start; not the real service. Passwords travel as plain text, as
 * LoginActivity sends them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.Store.Dept;
import stubserver.Store.User;
import stubserver.StubServer.ApiError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static stubserver.StubServer.m;
import static stubserver.StubServer.page;

class AccountApi {
    private static final Random RANDOM = new Random();

    static void register(StubServer s) {
        Store st = s.st();
        s.route("front/account/user/nologin/apiLogin", r -> {
            User u = st.userByPhone(r.need("username"));
            if (u == null || !u.password.equals(r.s("secretkey")) || u.disabled)
                throw new ApiError(1003, "用户名或密码错误");
            String token = UUID.randomUUID().toString().replace("-", "");
            st.tokens.put(token, u.userId);
            Map<String, Object> out = user(st, u, u.userId);
            out.put("token", token);
            out.put("uniqueCode", r.s("uniqueCode"));
            return out;
        });
        s.route("front/account/user/logined/apiLogout", r -> {
            st.tokens.remove(r.token);
            return null;
        });
        s.route("front/account/user/logined/disable", r -> {
            st.tokens.values().removeIf(id -> id == r.uid());
            st.user(r.uid()).pushCid = "";
            return null;
        });
        s.route("front/account/getui/bindGetui", r -> {
            st.user(r.uid()).pushCid = r.need("cid");
            return null;
        });
        s.route("front/account/user/logined/updateAvatar", r -> {
            if (r.files.isEmpty()) throw new ApiError(1002, "请选择头像");
            st.user(r.uid()).avatar = (String) WorkApi.saveFile(st, r.files.get(0), "avatar").get("originalUrl");
            return null;
        });
        s.route("front/account/user/logined/updatePassword", r -> {
            User u = st.user(r.uid());
            if (!u.password.equals(r.s("oldSecretkey"))) throw new ApiError(1005, "原密码错误");
            u.password = newPassword(r);
            return null;
        });
        s.route("front/account/opinion/save", r -> {
            st.feedbacks.add(m2("userId", String.valueOf(r.uid()), "content", r.need("content"), "time", String.valueOf(st.now())));
            return null;
        });
        s.route("front/account/company/register", r -> {
            String phone = r.need("username");
            checkCode(st, phone, r);
            if (st.userByPhone(phone) != null) throw new ApiError(1006, "该手机号已注册");
            if (r.files.isEmpty()) throw new ApiError(1002, "请上传营业执照");
            int companyId = st.nextId++;
            JsonObject c = st.company(1).deepCopy();
            c.addProperty("companyId", companyId);
            c.addProperty("companyName", r.need("companyName"));
            c.addProperty("companyAlias", r.s("companyName"));
            Dept d = new Dept();
            d.departmentId = st.nextId++;
            d.departmentName = "总经办";
            d.companyId = companyId;
            User u = new User();
            u.userId = d.managerId = st.nextId++;
            c.addProperty("bossId", u.userId);
            u.username = phone;
            u.password = r.need("secretkey");
            u.name = r.need("name");
            u.gender = "";
            u.position = "负责人";
            u.level = "BOSS";
            u.birth = "";
            u.departmentId = d.departmentId;
            u.companyId = companyId;
            JsonArray licenses = new JsonArray();
            for (StubServer.Part p : r.files) licenses.add((String) WorkApi.saveFile(st, p, "license").get("originalUrl"));
            c.add("businessLicenses", licenses);
            st.companies.add(c);
            st.departments.add(d);
            st.users.add(u);
            Map<String, String> reg = m2("companyId", String.valueOf(companyId), "licenses", licenses.toString());
            reg.putAll(r.params);
            reg.remove("secretkey");
            reg.remove("code");
            st.registrations.add(reg);
            return null;
        });
        s.route("front/account/company/findCompanySwitch", r -> {
            JsonObject c = st.company(st.user(r.uid()).companyId);
            return m("companyId", c.get("companyId").getAsInt(), "accountBindingPhone", flag(c, "accountBindingPhone"),
                    "addressBook", flag(c, "addressBook"), "fieldWorkInstant", flag(c, "fieldWorkInstant"),
                    "fieldWorkWaterMark", flag(c, "fieldWorkWaterMark"), "showPhoneNumber", flag(c, "showPhoneNumber"));
        });
        s.route("front/account/user/nologin/retrievePassword", r -> {
            User u = st.userByPhone(r.need("username"));
            String password = newPassword(r);
            checkCode(st, r.s("username"), r);
            if (u == null) throw new ApiError(1004, "该手机号未注册");
            u.password = password;
            st.tokens.values().removeIf(id -> id == u.userId);
            return null;
        });
        s.route("front/account/mobilePhoneCode/send", r -> {
            String phone = r.need("mobilePhone");
            if (!phone.matches("1\\d{10}")) throw new ApiError(1002, "手机号格式错误");
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            st.codes.put(phone, code);
            return null;
        });
        s.route("front/account/common", r -> st.company(r.userId == null ? 1 : st.user(r.uid()).companyId).get("servicePhone").getAsString());
        s.route("front/account/attention/save", r -> {
            int id = r.i("followerId", 0);
            st.user(id);
            st.user(r.uid()).follows.add(id);
            return null;
        });
        s.route("front/account/attention/delete", r -> {
            st.user(r.uid()).follows.remove(r.i("followerId", 0));
            return null;
        });
        s.route("front/account/attention/saveList", r -> {
            List<Integer> ids = Store.ints(r.s("userIds"));
            for (int id : ids) st.user(id);
            User u = st.user(r.uid());
            u.follows.clear();
            u.follows.addAll(ids);
            u.follows.remove(u.userId);
            return null;
        });
        s.route("front/account/attention/findList", r -> {
            List<Object> out = new ArrayList<>();
            for (User u : st.colleagues(r.uid())) if (st.user(r.uid()).follows.contains(u.userId)) out.add(user(st, u, r.uid()));
            return out;
        });
        s.route("front/account/attention/findUserIds", r -> {
            List<Integer> out = new ArrayList<>();
            for (User u : st.colleagues(r.uid())) if (u.userId != r.uid()) out.add(u.userId);
            return out;
        });
        s.route("front/account/addressbook/findDepartments", r -> {
            int parent = Math.max(0, r.i("parentId", 0));
            String like = r.s("departmentNameLike");
            List<Object> out = new ArrayList<>();
            for (Dept d : depts(st, r.uid()))
                if (like.isEmpty() ? d.parentId == parent : d.departmentName.contains(like)) out.add(dept(st, d));
            return out;
        });
        s.route("front/account/addressbook/findUsers", r -> {
            int id = r.i("departmentId", 0);
            List<Object> out = new ArrayList<>();
            for (User u : st.colleagues(r.uid())) if (u.departmentId == id) out.add(user(st, u, r.uid()));
            return out;
        });
        s.route("front/account/addressbook/findColleagues", r -> {
            String like = r.s("nameLike");
            List<Object> out = new ArrayList<>();
            for (User u : st.colleagues(r.uid()))
                if (u.name.contains(like) || u.username.contains(like)) out.add(user(st, u, r.uid()));
            return out;
        });
        s.route("front/account/department/findSubDepartment", r -> {
            int parent = Math.max(0, r.i("departmentId", 0));
            List<Object> out = new ArrayList<>();
            for (Dept d : depts(st, r.uid())) if (d.parentId == parent) out.add(dept(st, d));
            return out;
        });
        s.route("front/account/user/logined/getUserInfo", r -> {
            User u = st.user(r.i("userId", 0));
            if (u.companyId != st.user(r.uid()).companyId) throw new ApiError(1004, "用户不存在");
            return user(st, u, r.uid());
        });
        s.route("front/account/user/logined/getInfo", r -> {
            // The app keeps this answer as its signed-in user, token included.
            Map<String, Object> out = user(st, st.user(r.uid()), r.uid());
            out.put("token", r.token);
            return out;
        });
        s.route("front/publicity/article/findList", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject a : adverts(st, r.i("companyId", 0))) {
                JsonObject o = a.deepCopy();
                o.addProperty("createTime", Store.time(a.get("createTime").getAsString()));
                out.add(o);
            }
            return page(out, r);
        });
        s.route("front/publicity/article/addForwardingAmount", r -> {
            for (JsonObject a : st.advertisements)
                if (a.get("articleId").getAsInt() == r.i("articleId", 0)) {
                    a.addProperty("forwardingAmount", a.get("forwardingAmount").getAsInt() + 1);
                    return null;
                }
            throw new ApiError(1004, "文章不存在");
        });
        s.route("front/account/activeness", r -> {
            st.reads.add("active:" + r.uid() + ":" + Store.day(st.now()));
            return null;
        });
    }

    /** The company's adverts, in their sort order. */
    static List<JsonObject> adverts(Store st, int companyId) {
        List<JsonObject> ads = new ArrayList<>();
        for (JsonObject a : st.advertisements) if (a.get("companyId").getAsInt() == companyId) ads.add(a);
        ads.sort(Comparator.comparingInt(a -> a.get("sortOrder").getAsInt()));
        return ads;
    }

    static Map<String, Object> user(Store st, User u, int viewer) {
        JsonObject c = st.company(u.companyId);
        Dept d = st.dept(u.departmentId);
        List<Object> growth = new ArrayList<>();
        for (JsonElement e : u.courses) {
            JsonArray a = e.getAsJsonArray();
            growth.add(m("courseId", growth.size() + 1, "departmentId", d.departmentId, "roleId", growth.size() + 1,
                    "createTime", Store.time(a.get(1).getAsString()), "departmentName", d.departmentName,
                    "course", a.get(0).getAsString(), "roleName", a.get(2).getAsString()));
        }
        JsonArray licenses = c.has("businessLicenses") ? c.getAsJsonArray("businessLicenses") : new JsonArray();
        Map<String, Object> company = m("companyId", u.companyId, "companyName", c.get("companyName").getAsString(),
                "accountBindingPhone", flag(c, "accountBindingPhone"), "businessLicenses", licenses,
                "closeAddressBook", !flag(c, "addressBook"), "companyAlias", c.get("companyAlias").getAsString(),
                "inited", true, "setCompanyAliased", true, "shieldFunctionalDepartment", false,
                "showPhoneNumber", flag(c, "showPhoneNumber"));
        return m("workStatus", WorkApi.workStatus(st, u.userId), "attention", st.user(viewer).follows.contains(u.userId),
                "avatar", u.avatar, "birth", u.birth, "company", company, "department", dept(st, d), "gender", u.gender,
                "level", u.level, "name", u.name, "position", u.position, "permissionsList", new ArrayList<>(),
                "token", "", "userCourseModels", growth, "userId", u.userId, "username", u.username);
    }

    static Map<String, Object> dept(Store st, Dept d) {
        List<Integer> members = new ArrayList<>();
        for (User u : st.users) if (st.subtree(d.departmentId).contains(u.departmentId) && !u.disabled) members.add(u.userId);
        boolean children = false;
        for (Dept o : st.departments) children |= o.parentId == d.departmentId;
        String manager = "";
        for (User u : st.users) if (u.userId == d.managerId) manager = u.name;
        return m("childrenDepartment", children, "departmentId", d.departmentId, "departmentManagerId", d.managerId,
                "departmentManagerName", manager, "departmentMemberNum", members.size(),
                "departmentName", d.departmentName, "parentId", d.parentId, "sortOrder", d.departmentId,
                "departmentMemberIds", members);
    }

    static List<Dept> depts(Store st, int viewer) {
        List<Dept> out = new ArrayList<>();
        for (Dept d : st.departments) if (d.companyId == st.user(viewer).companyId) out.add(d);
        return out;
    }

    static boolean flag(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    private static void checkCode(Store st, String phone, StubServer.Req r) {
        String code = st.codes.get(phone);
        if (code == null || !code.equals(r.s("code"))) throw new ApiError(1007, "验证码错误");
        st.codes.remove(phone);
    }

    private static String newPassword(StubServer.Req r) {
        String p = r.need("newSecretkey");
        if (!p.equals(r.s("confirmSecretkey"))) throw new ApiError(1008, "两次输入的密码不一致");
        return p;
    }

    private static Map<String, String> m2(String... kv) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
