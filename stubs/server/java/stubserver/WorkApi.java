/*
 * Work items of the replacement company server used by the tests and by the start; not the real
 * service: journals (diary), tasks, leave, loans, reimbursements, general applications and
 * fieldwork, with their comments, approvals, to-do lists, unread-comment lists and search.
 * Times arrive as "yyyy-MM-dd HH:mm[:ss]" text and leave as epoch milliseconds.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.Store.Approver;
import stubserver.Store.Comment;
import stubserver.Store.Executor;
import stubserver.Store.FileData;
import stubserver.Store.User;
import stubserver.Store.Work;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Req;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.StubServer.m;
import static stubserver.StubServer.page;

/**
 * Registers routes for each work type, with paths built from the type's name: add, delete, list,
 * findOne, comment routes, unread and waiting lists, and approve or changeApproveUser for the four
 * approval types. It adds the fieldwork, search and summary routes, all acting on Store.works and
 * Store.comments while the server holds the store lock. An item is visible to its author, its
 * approvers and executors, its listed visibles and any viewer for whom Store.leads holds; select
 * returns the visible items, latest update first. Approval moves a single WAIT marker down the
 * ordered approvers until one refuses or none remain. Reading comments adds the viewer to each
 * comment's readBy, which drives the unread lists, and json shapes each Work into its
 * type-specific map.
 */
class WorkApi {
    static final List<String> TYPES = Arrays.asList("task", "loan", "reimburse", "leave", "apply", "diary", "fieldwork");
    static final List<String> APPROVAL = Arrays.asList("leave", "loan", "reimburse", "apply");
    private static final Map<String, String> NAMES = new java.util.HashMap<>();

    static {
        String[] n = {"task", "任务", "loan", "借款", "reimburse", "报销", "leave", "请假", "apply", "申请", "diary", "日志",
                "fieldwork", "外勤"};
        for (int i = 0; i < n.length; i += 2) NAMES.put(n[i], n[i + 1]);
    }

    static void register(StubServer s) {
        Store st = s.st();
        for (String t : TYPES) {
            if (t.equals("fieldwork")) continue;
            String base = "front/work/" + t + "/", c = Character.toUpperCase(t.charAt(0)) + t.substring(1), id = t + "Id";
            s.route(base + "add" + c, r -> done(add(st, t, r)));
            s.route(base + "delete" + c, r -> done(delete(st, t, r.i(id, 0), r.uid())));
            s.route(base + "find" + c + "List", r -> page(json(st, list(st, t, r), r.uid()), r));
            s.route(base + "findOne" + c, r -> findOne(st, t, r.i(id, 0), r.uid()));
            s.route(base + "add" + c + "Comment", r -> done(comment(st, t, r.i(id, 0), r)));
            s.route(base + "delete" + c + "Comment", r -> done(deleteComment(st, r.l("commentId", 0), r.uid())));
            s.route(base + "find" + c + "Comments", r -> page(comments(st, t, r.i(id, 0), r.uid()), r));
            s.route(base + "findNotRead" + c + "List", r -> page(json(st, notRead(st, t, r.uid()), r.uid()), r));
            if (!t.equals("diary")) s.route(base + "findWait" + c + "List", r -> page(json(st, waiting(st, t, r.uid()), r.uid()), r));
            if (APPROVAL.contains(t)) {
                s.route(base + "approve" + c, r -> done(approve(st, t, r)));
                s.route(base + "changeApproveUser", r -> done(changeApprover(st, t, r)));
            }
        }
        s.route("front/work/task/confirmTask", r -> done(execute(st, r, "WAIT", "CONFIRM")));
        s.route("front/work/task/completeTask", r -> done(execute(st, r, "CONFIRM", "COMPLETED")));
        String f = "front/fieldwork/";
        s.route(f + "list", r -> page(json(st, list(st, "fieldwork", r), r.uid()), r));
        s.route(f + "noreplyList", r -> page(json(st, notRead(st, "fieldwork", r.uid()), r.uid()), r));
        s.route(f + "someOneList", r -> page(json(st, list(st, "fieldwork", r), r.uid()), r));
        s.route(f + "discovery", r -> page(json(st, discovery(st, r), r.uid()), r));
        s.route(f + "add", r -> done(add(st, "fieldwork", r)));
        s.route(f + "del", r -> done(delete(st, "fieldwork", r.i("fieldworkId", 0), r.uid())));
        s.route(f + "one", r -> findOne(st, "fieldwork", r.i("fieldworkId", 0), r.uid()));
        s.route(f + "comment/add", r -> done(comment(st, "fieldwork", r.i("fieldworkId", 0), r)));
        s.route(f + "comment/del", r -> done(deleteComment(st, r.l("fieldworkCommentId", 0), r.uid())));
        s.route(f + "comment/list", r -> page(comments(st, "fieldwork", r.i("fieldworkId", 0), r.uid()), r));
        s.route(f + "label/list", r -> {
            List<Object> out = new ArrayList<>();
            for (JsonObject l : st.labels) out.add(label(st, l, st.user(r.uid()).companyId));
            return out;
        });
        s.route(f + "associatecustomer/list", r -> {
            String k = r.s("keyWordsLike");
            List<Object> out = new ArrayList<>();
            for (JsonObject c : st.customers)
                if ((c.get("customerName").getAsString() + c.get("customerPhone").getAsString() + c.get("location").getAsString()).contains(k))
                    out.add(c.deepCopy());
            return m("count", out.size(), "pageSize", out.size(), "list", out);
        });
        s.route(f + "associatecustomer/update", r -> {
            for (JsonObject c : st.customers)
                if (c.get("customerId").getAsLong() == r.l("customerId", 0)) {
                    c.addProperty("customerName", r.need("customerName"));
                    c.addProperty("customerPhone", r.s("customerPhone"));
                    c.addProperty("location", r.s("location"));
                    return null;
                }
            throw new ApiError(1004, "客户不存在");
        });
        s.route("front/work/work/findAllList", r -> search(st, r));
        s.route("front/work/work/findWorkWait", r -> summary(st, r.uid()));
        s.route("front/work/work/findWorkCommit", r -> messages(st, r.uid()));
        s.route("front/account/attention/findOne", r -> statusInfo(st, r.i("userId", 0), Store.time(r.need("time")), r.uid()));
    }

    private static Object done(Object ignored) {
        return null;
    }

    // region adding, deleting, approving, executing

    static Work add(Store st, String t, Req r) {
        Work w = new Work();
        w.type = t;
        w.userId = r.uid();
        w.content = r.s("content");
        w.visibles = Store.ints(r.s(t.equals("fieldwork") ? "searchUserIds" : "visibles"));
        switch (t) {
            case "diary":
                keep(w, r, "diaryType", "DAILY", "WEEKLY", "MONTHLY");
                break;
            case "leave":
                keep(w, r, "leaveType", "PERSONAL", "SICK", "WORKDAYOFF", "ANNUAL", "MARITAL", "BEAR");
                long a = Store.time(r.need("startTime")), b = Store.time(r.need("endTime"));
                if (b <= a) throw new ApiError(1002, "结束时间必须晚于开始时间");
                w.fields.put("startTime", String.valueOf(a));
                w.fields.put("endTime", String.valueOf(b));
                w.fields.put("totalDay", String.valueOf(positive(r, "totalDay")));
                break;
            case "loan":
            case "reimburse":
                w.fields.put(t + "Amount", String.valueOf(positive(r, t + "Amount")));
                w.fields.put(t + "Title", r.need(t + "Title"));
                break;
            case "apply":
                r.need("content");
                break;
            case "task":
                w.fields.put("taskTitle", r.need("taskTitle"));
                w.fields.put("startTime", String.valueOf(r.has("startTime") ? Store.time(r.s("startTime")) : st.now()));
                w.fields.put("endTime", String.valueOf(r.has("endTime") ? Store.time(r.s("endTime")) : 0));
                for (int id : Store.ints(r.need("executors"))) {
                    Executor e = new Executor();
                    e.userId = st.user(id).userId;
                    w.executors.add(e);
                }
                break;
            default: // fieldwork
                JsonObject l = labelOf(st, r.i("labelId", 0));
                w.fields.put("labelId", l.get("labelId").getAsString());
                w.fields.put("labelType", r.has("labelType") ? r.s("labelType") : l.get("labelType").getAsString());
                w.fields.put("labelData", r.has("labelData") ? r.s("labelData") : "[]");
                w.fields.put("location", r.need("location"));
                w.fields.put("latitude", String.valueOf(r.d("latitude")));
                w.fields.put("longitude", String.valueOf(r.d("longitude")));
                w.fields.put("note", r.s("note"));
                w.fields.put("fieldworkTime", String.valueOf(r.has("fieldworkTime") ? Store.time(r.s("fieldworkTime")) : st.now()));
        }
        if (APPROVAL.contains(t)) {
            if (!r.has("approveList")) throw new ApiError(1002, "请选择审批人");
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : new JsonParser().parse(r.s("approveList")).getAsJsonArray()) list.add(e.getAsJsonObject());
            list.sort(Comparator.comparingInt(o -> o.has("approveOrder") ? o.get("approveOrder").getAsInt() : 0));
            for (JsonObject o : list) {
                Approver a = new Approver();
                a.userId = st.user(o.get("userId").getAsInt()).userId;
                a.order = w.approvers.size() + 1;
                a.status = w.approvers.isEmpty() ? "WAIT" : "APPROVING";
                w.approvers.add(a);
            }
            if (w.approvers.isEmpty()) throw new ApiError(1002, "请选择审批人");
            w.status = "APPROVING";
        }
        List<Object> images = new ArrayList<>();
        for (StubServer.Part p : r.files) images.add(saveFile(st, p, t));
        w.imagesData = images.isEmpty() ? "" : StubServer.GSON.toJson(images);
        w.id = st.nextId++;
        w.createTime = w.updateTime = st.now();
        st.works.add(w);
        return w;
    }

    private static void keep(Work w, Req r, String key, String... allowed) {
        if (!Arrays.asList(allowed).contains(r.need(key))) throw new ApiError(1002, "参数错误" + key);
        w.fields.put(key, r.s(key));
    }

    private static double positive(Req r, String key) {
        double v = r.d(key);
        if (v <= 0) throw new ApiError(1002, "参数错误" + key);
        return v;
    }

    /** Stores an upload under /upload/...; the thumbnail and watermark paths serve the same bytes. */
    static Map<String, Object> saveFile(Store st, StubServer.Part p, String folder) {
        String name = p.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        String dir = "/upload/" + folder + "/" + st.nextId++ + "/";
        FileData f = new FileData();
        f.bytes = p.bytes;
        f.contentType = p.contentType == null ? "application/octet-stream" : p.contentType;
        for (String prefix : new String[]{"", "thumb_", "wm_"}) st.files.put(dir + prefix + name, f);
        return m("fileSize", (long) p.bytes.length, "watermarkUrl", dir + "wm_" + name, "originalUrl", dir + name,
                "thumbnailUrl", dir + "thumb_" + name, "contentType", f.contentType);
    }

    private static Work mine(Store st, String t, int id, int viewer) {
        Work w = st.work(t, id);
        if (w == null) throw new ApiError(1004, "记录不存在或已删除");
        if (!visible(st, w, viewer)) throw new ApiError(1009, "无权查看");
        return w;
    }

    private static Object delete(Store st, String t, int id, int viewer) {
        Work w = mine(st, t, id, viewer);
        if (w.userId != viewer) throw new ApiError(1009, "只能删除自己的" + NAMES.get(t));
        w.deleted = true;
        return null;
    }

    private static Object approve(Store st, String t, Req r) {
        Work w = mine(st, t, r.i(t + "Id", 0), r.uid());
        String verdict = r.need("approveStatus");
        if (!verdict.equals("PASS") && !verdict.equals("REFUSED")) throw new ApiError(1002, "参数错误approveStatus");
        Approver a = current(w, r.uid());
        a.status = verdict;
        a.time = w.updateTime = st.now();
        if (verdict.equals("REFUSED")) w.status = "REFUSED";
        else {
            Approver next = null;
            for (Approver o : w.approvers) if (next == null && o.status.equals("APPROVING")) next = o;
            if (next != null) next.status = "WAIT";
            else w.status = "PASS";
        }
        return null;
    }

    private static Approver current(Work w, int userId) {
        if (w.status.equals("APPROVING"))
            for (Approver a : w.approvers) if (a.userId == userId && a.status.equals("WAIT")) return a;
        throw new ApiError(1010, "当前无需您审批");
    }

    private static Object changeApprover(Store st, String t, Req r) {
        Work w = mine(st, t, r.i(t + "Id", 0), r.uid());
        if (r.i("beforeUserId", 0) != r.uid()) throw new ApiError(1010, "只能转交自己的审批");
        Approver a = current(w, r.uid());
        User after = st.user(r.i("afterUserId", 0));
        if (after.companyId != st.user(r.uid()).companyId) throw new ApiError(1004, "用户不存在");
        for (Approver o : w.approvers) if (o.userId == after.userId) throw new ApiError(1011, after.name + "已是审批人");
        a.userId = after.userId;
        a.changeTimes++;
        a.changeTo = after.name;
        w.updateTime = st.now();
        return null;
    }

    private static Object execute(Store st, Req r, String from, String to) {
        Work w = mine(st, "task", r.i("taskId", 0), r.uid());
        for (Executor e : w.executors)
            if (e.userId == r.uid() && e.status.equals(from)) {
                e.status = to;
                e.time = w.updateTime = st.now();
                Executor step = new Executor();
                step.userId = e.userId;
                step.status = to;
                step.time = e.time;
                w.log.add(step);
                return null;
            }
        throw new ApiError(1010, to.equals("CONFIRM") ? "无需确认该任务" : "无需完成该任务");
    }

    // endregion

    // region comments

    private static Object comment(Store st, String t, int id, Req r) {
        Work w = mine(st, t, id, r.uid());
        Comment c = new Comment();
        c.id = st.nextId++;
        c.type = t;
        c.workId = w.id;
        c.userId = r.uid();
        c.text = r.need("comment");
        c.time = st.now();
        c.readBy.add(r.uid());
        st.comments.add(c);
        return null;
    }

    private static Object deleteComment(Store st, long id, int viewer) {
        for (Comment c : st.comments)
            if (c.id == id) {
                if (c.userId != viewer) throw new ApiError(1009, "只能删除自己的回复");
                st.comments.remove(c);
                return null;
            }
        throw new ApiError(1004, "回复不存在");
    }

    private static List<Comment> commentsOf(Store st, Work w) {
        List<Comment> out = new ArrayList<>();
        for (Comment c : st.comments) if (c.type.equals(w.type) && c.workId == w.id) out.add(c);
        return out;
    }

    /** The item's comments, newest first; reading them marks them read for the viewer. */
    private static List<Object> comments(Store st, String t, int id, int viewer) {
        Work w = mine(st, t, id, viewer);
        List<Comment> list = commentsOf(st, w);
        list.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
        List<Object> out = new ArrayList<>();
        for (Comment c : list) {
            c.readBy.add(viewer);
            User u = st.user(c.userId);
            Map<String, Object> o = m("companyId", u.companyId, "userId", u.userId, "user", AccountApi.user(st, u, viewer),
                    "deleted", 0, "commentId", c.id, "commentTime", c.time, "userName", u.name, "userAvatar", u.avatar,
                    "attention", st.user(viewer).follows.contains(u.userId), "comment", c.text);
            o.put(t + "Id", w.id);
            if (t.equals("fieldwork")) o.put("fieldworkCommentId", c.id);
            out.add(o);
        }
        return out;
    }

    /** Comments by others on an item the viewer owns, approves or executes, not yet read by the viewer. */
    private static List<Comment> unread(Store st, Work w, int viewer) {
        List<Comment> out = new ArrayList<>();
        if (w.deleted || !involved(w, viewer)) return out;
        for (Comment c : commentsOf(st, w)) if (!c.readBy.contains(viewer)) out.add(c);
        return out;
    }

    // endregion

    // region lists

    static boolean involved(Work w, int v) {
        if (w.userId == v) return true;
        for (Approver a : w.approvers) if (a.userId == v) return true;
        for (Executor e : w.executors) if (e.userId == v) return true;
        return false;
    }

    static boolean visible(Store st, Work w, int v) {
        return involved(w, v) || w.visibles.contains(v) || st.leads(v, w.userId);
    }

    static List<Work> select(Store st, int viewer, Predicate<Work> p) {
        List<Work> out = new ArrayList<>();
        for (Work w : st.works) if (!w.deleted && visible(st, w, viewer) && p.test(w)) out.add(w);
        out.sort(Comparator.comparingLong((Work w) -> w.updateTime).reversed());
        return out;
    }

    /** The viewer's visible items of one type; employeeId, startTime and endTime narrow it when sent. */
    private static List<Work> list(Store st, String t, Req r) {
        int employee = r.i("employeeId", 0);
        long from = r.has("startTime") ? Store.time(r.s("startTime")) : Long.MIN_VALUE;
        long to = r.has("endTime") ? Store.time(r.s("endTime")) : Long.MAX_VALUE;
        return select(st, r.uid(), w -> w.type.equals(t) && (employee == 0 || w.userId == employee)
                && (t.equals("leave") ? num(w, "startTime") <= to && num(w, "endTime") >= from
                : at(w) >= from && at(w) <= to));
    }

    /** When the item happened: the fieldwork's time, else its creation. */
    static long at(Work w) {
        return w.type.equals("fieldwork") ? num(w, "fieldworkTime") : w.createTime;
    }

    private static List<Work> notRead(Store st, String t, int v) {
        return select(st, v, w -> w.type.equals(t) && !unread(st, w, v).isEmpty());
    }

    /** Items waiting for the viewer: approvals at the viewer's turn, tasks the viewer has not completed. */
    static List<Work> waiting(Store st, String t, int v) {
        return select(st, v, w -> w.type.equals(t) && (t.equals("task")
                ? !taskStatus(w).equals("COMPLETED")
                && w.executors.stream().anyMatch(e -> e.userId == v && !e.status.equals("COMPLETED"))
                : APPROVAL.contains(t) && w.status.equals("APPROVING")
                && w.approvers.stream().anyMatch(a -> a.userId == v && a.status.equals("WAIT"))));
    }

    private static List<Work> discovery(Store st, Req r) {
        List<Integer> users = Store.ints(r.s("keywordsLikeUserIds"));
        int label = r.i("labelId", 0);
        long from = r.has("startTime") ? Store.time(r.s("startTime")) : Long.MIN_VALUE;
        long to = r.has("endTime") ? Store.time(r.s("endTime")) + 86_399_999L : Long.MAX_VALUE;
        List<Work> out = select(st, r.uid(), w -> w.type.equals("fieldwork") && (users.isEmpty() || users.contains(w.userId))
                && (label == 0 || num(w, "labelId") == label) && at(w) >= from && at(w) <= to);
        out.sort(Comparator.comparingLong(WorkApi::at).reversed());
        return out;
    }

    private static Object search(Store st, Req r) {
        String type = r.s("workType");
        List<Integer> users = Store.ints(r.s("searchUserIdList"));
        String status = "";
        for (String k : new String[]{"status", "applyStatus", "leaveStatus", "loanStatus", "reimburseStatus"})
            if (r.has(k)) status = r.s(k);
        String wanted = status;
        long from = r.has("searchStartTime") ? Store.time(r.s("searchStartTime")) : Long.MIN_VALUE;
        long to = r.has("searchEndTime") ? Store.time(r.s("searchEndTime")) + 86_399_999L : Long.MAX_VALUE;
        long cursor = r.l("lastTime", Long.MAX_VALUE);
        List<Work> all = select(st, r.uid(), w -> (type.isEmpty() || type.equals("work") || w.type.equals(type))
                && (users.isEmpty() || users.contains(w.userId)) && (wanted.isEmpty() || wanted.equals(status(w)))
                && at(w) >= from && at(w) <= to);
        List<Object> list = new ArrayList<>();
        int size = Math.max(1, r.i("pageSize", 10));
        for (Work w : all) if (w.updateTime < cursor && list.size() < size) list.add(json(st, w, r.uid()));
        return m("count", all.size(), "pageSize", size, "list", list);
    }

    private static Object summary(Store st, int v) {
        List<Object> out = new ArrayList<>();
        for (String t : Arrays.asList("task", "loan", "reimburse", "leave", "apply")) {
            List<Work> list = waiting(st, t, v);
            String content = "";
            long time = 0;
            if (!list.isEmpty()) {
                Work w = list.get(0);
                String who = st.user(w.userId).name;
                content = t.equals("task") ? who + "发布的任务「" + w.field("taskTitle") + "」待您完成"
                        : who + "提交的" + NAMES.get(t) + "待您审批";
                time = w.updateTime;
            }
            out.add(m("content", content, "sendTime", time, "waitNum", list.size(), "workType", t));
        }
        out.add(KpiApi.kpiSummary(st, v));
        return m("count", out.size(), "pageSize", out.size(), "list", out);
    }

    private static Object messages(Store st, int v) {
        List<Object> out = new ArrayList<>();
        for (String t : TYPES) {
            Comment last = null;
            int n = 0;
            for (Work w : st.works)
                if (w.type.equals(t))
                    for (Comment c : unread(st, w, v)) {
                        n++;
                        if (last == null || c.time > last.time) last = c;
                    }
            out.add(m("commentNum", n, "commentTime", last == null ? 0 : last.time,
                    "content", last == null ? "" : st.user(last.userId).name + "：" + last.text, "workType", t));
        }
        return m("count", out.size(), "pageSize", out.size(), "list", out);
    }

    /** A user's records of one day, in time order: signs, then the visible items created that day. */
    private static Object statusInfo(Store st, int userId, long time, int viewer) {
        User u = st.user(userId);
        if (u.companyId != st.user(viewer).companyId) throw new ApiError(1004, "用户不存在");
        long day = Store.dayStart(time);
        List<Object> out = new ArrayList<>(OfficeApi.signRecords(st, userId, Store.day(day)));
        List<Work> list = select(st, viewer, w -> w.userId == userId && at(w) >= day && at(w) < day + 86_400_000L);
        list.sort(Comparator.comparingLong(WorkApi::at));
        out.addAll(json(st, list, viewer));
        return out;
    }

    static String workStatus(Store st, int userId) {
        long now = System.currentTimeMillis(), today = Store.dayStart(now);
        for (Work w : st.works)
            if (!w.deleted && w.userId == userId && w.type.equals("leave") && w.status.equals("PASS")
                    && num(w, "startTime") <= now && num(w, "endTime") >= now) return "LEAVE";
        for (Work w : st.works)
            if (!w.deleted && w.userId == userId && w.type.equals("fieldwork") && at(w) >= today) return "FIELDWORK";
        return "NORMAL";
    }

    // endregion

    // region JSON

    static String status(Work w) {
        return w.type.equals("task") ? taskStatus(w) : w.status;
    }

    static String taskStatus(Work w) {
        boolean started = false, done = true;
        for (Executor e : w.executors) {
            started |= !e.status.equals("WAIT");
            done &= e.status.equals("COMPLETED");
        }
        if (done) return "COMPLETED";
        if (num(w, "endTime") > 0 && num(w, "endTime") < System.currentTimeMillis()) return "OVERDUE";
        return started ? "EXECUTING" : "WAIT";
    }

    static long num(Work w, String k) {
        return w.fields.containsKey(k) ? (long) Double.parseDouble(w.fields.get(k)) : 0;
    }

    private static double dbl(Work w, String k) {
        return Double.parseDouble(w.fields.get(k));
    }

    static List<Object> json(Store st, List<Work> list, int viewer) {
        List<Object> out = new ArrayList<>();
        for (Work w : list) out.add(json(st, w, viewer));
        return out;
    }

    private static Object findOne(Store st, String t, int id, int viewer) {
        if (st.work(t, id) == null) return null;
        Work w = mine(st, t, id, viewer);
        for (Comment c : commentsOf(st, w)) c.readBy.add(viewer);
        return json(st, w, viewer);
    }

    static Map<String, Object> json(Store st, Work w, int viewer) {
        User u = st.user(w.userId);
        String t = w.type;
        Map<String, Object> o = m("workType", t, t + "Id", w.id, "userId", u.userId, "userName", u.name,
                "userAvatar", u.avatar, "attention", st.user(viewer).follows.contains(u.userId), "companyId", u.companyId,
                "deleted", 0, "createBy", u.userId, "updateBy", u.userId, "commentNum", commentsOf(st, w).size(),
                "content", w.content, "imagesData", w.imagesData, "createTime", w.createTime, "updateTime", w.updateTime);
        if (APPROVAL.contains(t)) {
            List<Object> approvers = new ArrayList<>();
            for (Approver a : w.approvers) {
                Map<String, Object> ao = m("userId", a.userId, "userName", st.user(a.userId).name, "companyId", u.companyId,
                        "approveOrder", a.order, "approveStatus", a.status, "approveTime", a.time,
                        "changeTimes", a.changeTimes, "changeTo", a.changeTo);
                ao.put(t + "Id", w.id);
                approvers.add(ao);
            }
            o.put("approveList", approvers);
            o.put(t + "Status", w.status);
            o.put("snapshot", "");
        }
        switch (t) {
            case "diary":
                o.put("diaryType", w.field("diaryType"));
                break;
            case "leave":
                o.put("leaveType", w.field("leaveType"));
                o.put("totalDay", dbl(w, "totalDay"));
                o.put("startTime", num(w, "startTime"));
                o.put("endTime", num(w, "endTime"));
                break;
            case "loan":
            case "reimburse":
                o.put(t + "Amount", dbl(w, t + "Amount"));
                o.put(t + "Title", w.field(t + "Title"));
                if (t.equals("reimburse")) o.put("reimburseTime", w.createTime);
                break;
            case "task":
                o.put("publishUserId", u.userId);
                o.put("publishUserName", u.name);
                o.put("publishUserAvatar", u.avatar);
                o.put("startTime", num(w, "startTime"));
                o.put("endTime", num(w, "endTime"));
                o.put("taskStatus", taskStatus(w));
                o.put("taskTitle", w.field("taskTitle"));
                o.put("executorList", executors(st, w, w.executors));
                o.put("taskExecuteList", executors(st, w, w.log));
                break;
            case "fieldwork":
                JsonObject l = labelOf(st, (int) num(w, "labelId"));
                for (String k : new String[]{"labelData", "labelType", "location", "note"}) o.put(k, w.field(k));
                o.put("labelId", (int) num(w, "labelId"));
                o.put("labelName", l.get("labelName").getAsString());
                o.put("latitude", dbl(w, "latitude"));
                o.put("longitude", dbl(w, "longitude"));
                o.put("fieldworkTime", num(w, "fieldworkTime"));
                o.put("searchUserIds", w.visibles);
                o.put("user", AccountApi.user(st, u, viewer));
                o.put("watermark", AccountApi.flag(st.company(u.companyId), "fieldWorkWaterMark") && !w.imagesData.isEmpty());
                break;
        }
        return o;
    }

    private static List<Object> executors(Store st, Work w, List<Executor> list) {
        List<Object> out = new ArrayList<>();
        for (Executor e : list)
            out.add(m("taskId", w.id, "companyId", st.user(e.userId).companyId, "executeStatus", e.status,
                    "executeUserId", e.userId, "executeTime", e.time, "executeUserName", st.user(e.userId).name));
        return out;
    }

    static JsonObject labelOf(Store st, int id) {
        for (JsonObject l : st.labels) if (l.get("labelId").getAsInt() == id) return l;
        throw new ApiError(1004, "标签不存在");
    }

    private static Map<String, Object> label(Store st, JsonObject l, int companyId) {
        List<Object> details = new ArrayList<>();
        int id = l.get("labelId").getAsInt();
        for (JsonElement e : l.getAsJsonArray("details")) {
            JsonArray d = e.getAsJsonArray();
            details.add(m("discoveryVisible", true, "labelDetailId", id * 10 + details.size() + 1,
                    "labelDetailName", d.get(1).getAsString(), "labelId", id, "labelKey", d.get(0).getAsString(),
                    "labelDetailContent", "", "note", "", "operateVisible", true));
        }
        return m("companyId", companyId, "createBy", 0, "labelDetails", details, "labelId", id,
                "labelName", l.get("labelName").getAsString(), "labelSourceType", l.get("labelSourceType").getAsString(),
                "note", "", "labelType", l.get("labelType").getAsString(), "sortOrder", id, "upadteBy", 0, "updateTime", 0);
    }

    // endregion
}
