/*
 * Declares the Retrofit description of the app's HTTP calls to its backend. Each method gives a
 * path relative to API_URL, says how its arguments are encoded (query string, URL-encoded form
 * fields or multipart parts), and names the JSON payload type inside the HttpResponse wrapper.
 * Retrofit builds a proxy that implements this interface. Calling a method only describes a
 * request: nothing goes over the network until the returned Single is subscribed or the returned
 * Call is executed. Many endpoints come in module families (diary, leave, loan, reimburse, task,
 * apply, fieldwork) that repeat one shape: delete, list, fetch one, multipart add, comment
 * add/delete/list, unread and waiting lists, approve and change approver.
 */
package com.landanor.linkservice.retrofit

import com.google.gson.JsonObject
import com.landanor.linkservice.pojo.Advertise
import com.landanor.linkservice.pojo.Announce
import com.landanor.linkservice.pojo.AppVersion
import com.landanor.linkservice.pojo.AttendanceDepartment
import com.landanor.linkservice.pojo.AttendanceDetail
import com.landanor.linkservice.pojo.AttendanceSetting
import com.landanor.linkservice.pojo.AttendanceSummary
import com.landanor.linkservice.pojo.CompanySwitch
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.pojo.Fieldwork
import com.landanor.linkservice.pojo.FieldworkCustomer
import com.landanor.linkservice.pojo.FieldworkLabel
import com.landanor.linkservice.pojo.Indicator
import com.landanor.linkservice.pojo.KpiAchievement
import com.landanor.linkservice.pojo.KpiRecord
import com.landanor.linkservice.pojo.KpiWorkSummary
import com.landanor.linkservice.pojo.Salary
import com.landanor.linkservice.pojo.SignInfo
import com.landanor.linkservice.pojo.SubordinateList
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.db.Policy
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.pojo.work.Apply
import com.landanor.linkservice.pojo.work.Journal
import com.landanor.linkservice.pojo.work.Leave
import com.landanor.linkservice.pojo.work.Loan
import com.landanor.linkservice.pojo.work.MonthWorkSummary
import com.landanor.linkservice.pojo.work.Reimburse
import com.landanor.linkservice.pojo.work.ReplyBean
import com.landanor.linkservice.pojo.work.Task
import com.landanor.linkservice.pojo.work.WorkHoldingMessage
import com.landanor.linkservice.pojo.work.WorkPlan
import com.landanor.linkservice.pojo.work.WorkPlanNumber
import com.landanor.linkservice.pojo.work.WorkSummary
import io.reactivex.Single
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.QueryMap

@JvmSuppressWildcards
interface ApiStore {

    /**
     * The three values go out as URL-encoded form fields keyed by the annotation strings, not by
     * the Kotlin parameter names. The User payload is typed nullable, so a success wrapper without
     * a user must be handled by the caller.
     */
    @FormUrlEncoded
    @POST("front/account/user/nologin/apiLogin")
    fun apiLogin(@Field("username") username: String, @Field("secretkey") secretkey: String, @Field("uniqueCode") uniqueCode: String): Single<HttpResponse<User?>>

    /**
     * Integer fields are written with toString, so userId 42 is sent as the form body userId=42.
     */
    @FormUrlEncoded
    @POST("front/account/user/logined/apiLogout")
    fun logout(@Field("userId") userId: Int): Single<HttpResponse<Any>>

    @POST("front/account/user/logined/disable")
    fun unbindAccount(): Single<HttpResponse<Any>>

    @FormUrlEncoded
    @POST("front/account/getui/bindGetui")
    fun bindPushCid(@Field("cid") cid: String): Single<HttpResponse<Any>>

    @Multipart
    @POST("front/account/user/logined/updateAvatar")
    fun updateAvatar(@Part params: MultipartBody.Part): Single<HttpResponse<Any>>

    @FormUrlEncoded
    @POST("front/account/user/logined/updatePassword")
    fun updatePassword(@Field("oldSecretkey") oldSecretkey: String, @Field("newSecretkey") newSecretkey: String, @Field("confirmSecretkey") confirmSecretkey: String): Single<HttpResponse<Any>>


    @FormUrlEncoded
    @POST("front/account/opinion/save")
    fun uploadFeedback(@Field("content") content: String): Single<HttpResponse<Any>>


    /**
     * The vararg reaches Retrofit as an array of parts, written into the body in argument order.
     * Calling it with no parts leaves OkHttp with a multipart body that has zero parts, and OkHttp
     * refuses to build that.
     */
    @Multipart
    @POST("front/account/company/register")
    fun register(@Part vararg params: MultipartBody.Part): Single<HttpResponse<Any>>


    @GET("front/account/company/findCompanySwitch")
    fun findCompanySwitch(): Single<HttpResponse<CompanySwitch?>>


    /**
     * Each map entry becomes one form field, with its value converted by toString. Retrofit throws
     * if the map holds a null key or value, which the non-null Any value type keeps out at compile
     * time.
     */
    @FormUrlEncoded
    @POST("front/account/user/nologin/retrievePassword")
    fun retrievePassword(@FieldMap params: Map<String, Any>): Single<HttpResponse<Any?>>


    /**
     * Sends the one form field mobilePhone; the string goes out exactly as given, with URL
     * encoding only.
     */
    @FormUrlEncoded
    @POST("front/account/mobilePhoneCode/send")
    fun mobilePhoneCode(@Field("mobilePhone") mobilePhone: String): Single<HttpResponse<Any>>


    @GET("front/account/common")
    fun queryServicePhone(): Single<HttpResponse<Any?>>


    /**
     * A GET, so both arguments are appended to the query string. time is passed through as the
     * caller formats it. The payload is a list of raw JsonObjects that the caller reads field by
     * field.
     */
    @GET("front/account/attention/findOne")
    fun queryUserStatusInfo(@Query("userId") userId: Int, @Query("time") time: String): Single<HttpResponse<MutableList<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/account/attention/save")
    fun saveAttentionUser(@Field("followerId") followerId: Int): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/account/attention/delete")
    fun deleteAttentionUser(@Field("followerId") followerId: Int): Single<HttpResponse<Any?>>

    /**
     * All ids travel in a single string field, so whatever joins them into that string is the
     * caller's job.
     */
    @FormUrlEncoded
    @POST("front/account/attention/saveList")
    fun saveAttentionList(@Field("userIds") userIds: String): Single<HttpResponse<Any?>>

    @GET("front/account/attention/findList")
    fun findAttentionList(): Single<HttpResponse<MutableList<User>?>>

    /**
     * A POST with no fields that returns a nullable list of integer ids.
     */
    @POST("front/account/attention/findUserIds")
    fun attentionAvailableList(): Single<HttpResponse<MutableList<Int>?>>

    /**
     * Returns a plain Call rather than a Single, so callers run it with execute or enqueue, and
     * each Call instance can run only once (clone it to repeat). A null argument drops that query
     * parameter, so passing null for both requests findDepartments with no filters at all.
     */
    @GET("front/account/addressbook/findDepartments")
    fun findDepartments(@Query("parentId") parentId: Int?, @Query("departmentNameLike") departmentNameLike: String?): Call<HttpResponse<List<Department>>>

    /**
     * Also a Call. departmentId is a non-null Int, so it is always present in the query string.
     */
    @GET("front/account/addressbook/findUsers")
    fun findColleaguesInDepartment(@Query("departmentId") departmentId: Int): Call<HttpResponse<List<User>>>

    /**
     * nameLike is non-null, so an empty string is still sent as nameLike with an empty value
     * rather than being dropped.
     */
    @GET("front/account/addressbook/findColleagues")
    fun findColleagues(@Query("nameLike") nameLike: String): Call<HttpResponse<List<User>>>


    /**
     * A null departmentId removes the parameter from the query string instead of sending an empty
     * value.
     */
    @GET("front/account/department/findSubDepartment")
    fun queryKpiFilterDepartments(@Query("departmentId") departmentId: Int?): Single<HttpResponse<MutableList<Department>?>>

    @GET("front/account/user/logined/getUserInfo")
    fun getUserInfo(@Query("userId") userId: Int): Single<HttpResponse<User?>>


    @GET("front/account/user/logined/getInfo")
    fun getInfo(): Single<HttpResponse<User?>>


    /**
     * Kotlin fills in default arguments at the call site, so calling with only companyId sends
     * pageId=1&pageSize=10. Java callers get no defaults and must pass all three values.
     */
    @GET("front/publicity/article/findList")
    fun findAdvertiseList(@Query("companyId") companyId: Int, @Query("pageId") pageId: Int = 1, @Query("pageSize") pageSize: Int = 10): Single<HttpResponse<ResponseListData<Advertise>?>>

    @GET("front/publicity/article/addForwardingAmount")
    fun addForwardingAmount(@Query("articleId") articleId: Int): Single<HttpResponse<Any?>>


    /**
     * POST with no form fields, returning a paged wrapper of WorkHoldingMessage items.
     */
    @POST("front/work/work/findWorkCommit")
    fun queryWorkHoldingMessages(): Single<HttpResponse<ResponseListData<WorkHoldingMessage>?>>


    @POST("front/work/work/findWorkWait")
    fun queryWorkHoldingSummary(): Single<HttpResponse<ResponseListData<WorkSummary>?>>


    /**
     * Items come back as untyped JsonObjects, so the caller decides how each entry maps to a
     * model. The same holds for every list below typed ResponseListData<JsonObject>.
     */
    @FormUrlEncoded
    @POST("front/work/work/findAllList")
    fun searchWorkList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    /**
     * Paging here uses form fields rather than query parameters, and neither value has a default.
     */
    @FormUrlEncoded
    @POST("front/work/notice/findNoticeList")
    fun queryAnnounces(@Field("pageId") pageId: Int, @Field("pageSize") pageSize: Int): Single<HttpResponse<ResponseListData<Announce>?>>


    @FormUrlEncoded
    @POST("front/work/notice/findOneNotice")
    fun findOneNotice(@Field("noticeId") noticeId: Int): Single<HttpResponse<Announce?>>


    @POST("front/work/notice/findNoticeNotRead")
    fun findNoticeNotRead(): Single<HttpResponse<Indicator?>>


    @FormUrlEncoded
    @POST("front/work/diary/deleteDiary")
    fun deleteDiary(@Field("diaryId") diaryId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/diary/findDiaryList")
    fun findDiaryList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/diary/findOneDiary")
    fun findOneDiary(@Field("diaryId") diaryId: Int?): Single<HttpResponse<Journal?>>


    /**
     * Same multipart rules as register: parts are sent in argument order, and at least one part is
     * needed for OkHttp to build the body.
     */
    @Multipart
    @POST("front/work/diary/addDiary")
    fun addDiary(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    /**
     * The map type allows null values, but Retrofit throws IllegalArgumentException when a field
     * map contains one. Callers must therefore remove null entries before passing the map; this
     * applies to every Map<String, Any?> parameter in this interface.
     */
    @FormUrlEncoded
    @POST("front/work/diary/addDiaryComment")
    fun addDiaryComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    /**
     * Comment ids are Long while the diary, leave, loan, reimburse, task and apply ids in this
     * interface are Int?, so the two kinds of id are not interchangeable at the call site.
     */
    @FormUrlEncoded
    @POST("front/work/diary/deleteDiaryComment")
    fun deleteDiaryComment(@Field("commentId") commentId: Long): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/diary/findDiaryComments")
    fun findDiaryComments(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<ReplyBean>?>>

    @FormUrlEncoded
    @POST("front/work/diary/findNotReadDiaryList")
    fun findNotReadDiaryList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>

    /**
     * Opens the leave family, which repeats the diary calls and adds the waiting list, approval
     * and approver-change calls. A null leaveId again omits the field.
     */
    @FormUrlEncoded
    @POST("front/work/leave/deleteLeave")
    fun deleteLeave(@Field("leaveId") leaveId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/leave/findLeaveList")
    fun findLeaveList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/leave/findOneLeave")
    fun findOneLeave(@Field("leaveId") leaveId: Int?): Single<HttpResponse<Leave?>>


    @Multipart
    @POST("front/work/leave/addLeave")
    fun addLeave(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/leave/addLeaveComment")
    fun addLeaveComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/leave/deleteLeaveComment")
    fun deleteLeaveComment(@Field("commentId") commentId: Long): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/leave/findLeaveComments")
    fun findLeaveComments(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<ReplyBean>?>>


    @FormUrlEncoded
    @POST("front/work/leave/findNotReadLeaveList")
    fun findNotReadLeaveList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    /**
     * Like the unread list, it takes its filters and paging as free-form map entries; the keys are
     * not checked here.
     */
    @FormUrlEncoded
    @POST("front/work/leave/findWaitLeaveList")
    fun findWaitLeaveList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    /**
     * The approval decision and any remarks travel only as map entries, so their key names must
     * match what the server reads.
     */
    @FormUrlEncoded
    @POST("front/work/leave/approveLeave")
    fun approveLeave(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    /**
     * The Kotlin name differs from the path's last segment, changeApproveUser, which is shared by
     * the loan, reimburse and apply families. Only the module prefix in each path keeps these
     * endpoints apart.
     */
    @FormUrlEncoded
    @POST("front/work/leave/changeApproveUser")
    fun changeLeaveApproveUser(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>

    /**
     * Opens the loan family, the same shape as leave with loanId as the id field.
     */
    @FormUrlEncoded
    @POST("front/work/loan/deleteLoan")
    fun deleteLoan(@Field("loanId") loanId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/loan/findLoanList")
    fun findLoanList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/loan/findOneLoan")
    fun findOneLoan(@Field("loanId") loanId: Int?): Single<HttpResponse<Loan?>>


    /**
     * Multipart add; an empty vararg fails as described for register.
     */
    @Multipart
    @POST("front/work/loan/addLoan")
    fun addLoan(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/loan/addLoanComment")
    fun addLoanComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/loan/deleteLoanComment")
    fun deleteLoanComment(@Field("commentId") commentId: Long): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/loan/findLoanComments")
    fun findLoanComments(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<ReplyBean>?>>


    @FormUrlEncoded
    @POST("front/work/loan/findNotReadLoanList")
    fun findNotReadLoanList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/loan/findWaitLoanList")
    fun findWaitLoanList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/loan/approveLoan")
    fun approveLoan(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/loan/changeApproveUser")
    fun changeLoanApproveUser(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    /**
     * Opens the reimburse family. Unlike the leave and loan lists, its list call takes Map<String,
     * Any?>, so null values must be stripped first.
     */
    @FormUrlEncoded
    @POST("front/work/reimburse/findReimburseList")
    fun findReimburseList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/deleteReimburse")
    fun deleteReimburse(@Field("reimburseId") reimburseId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/findOneReimburse")
    fun findOneReimburse(@Field("reimburseId") reimburseId: Int?): Single<HttpResponse<Reimburse?>>


    @Multipart
    @POST("front/work/reimburse/addReimburse")
    fun addReimburse(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/addReimburseComment")
    fun addReimburseComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/deleteReimburseComment")
    fun deleteReimburseComment(@Field("commentId") commentId: Long): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/findReimburseComments")
    fun findReimburseComments(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<ReplyBean>?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/findNotReadReimburseList")
    fun findNotReadReimburseList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/findWaitReimburseList")
    fun findWaitReimburseList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/approveReimburse")
    fun approveReimburse(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/reimburse/changeApproveUser")
    fun changeReimburseApproveUser(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    /**
     * Opens the task family. The task calls take a nullable taskId that is omitted from the body
     * when null.
     */
    @FormUrlEncoded
    @POST("front/work/task/deleteTask")
    fun deleteTask(@Field("taskId") taskId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/task/findOneTask")
    fun findOneTask(@Field("taskId") taskId: Int?): Single<HttpResponse<Task?>>


    /**
     * confirmTask and completeTask are separate calls on the same id. Nothing in this interface
     * enforces an order between them.
     */
    @FormUrlEncoded
    @POST("front/work/task/confirmTask")
    fun confirmTask(@Field("taskId") taskId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/task/completeTask")
    fun completeTask(@Field("taskId") taskId: Int?): Single<HttpResponse<Any?>>


    @Multipart
    @POST("front/work/task/addTask")
    fun addTask(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/task/addTaskComment")
    fun addTaskComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/task/deleteTaskComment")
    fun deleteTaskComment(@Field("commentId") commentId: Long): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/task/findTaskComments")
    fun findTaskComments(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<ReplyBean>?>>

    @FormUrlEncoded
    @POST("front/work/task/findTaskList")
    fun findTaskList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>

    @FormUrlEncoded
    @POST("front/work/task/findNotReadTaskList")
    fun findNotReadTaskList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>

    @FormUrlEncoded
    @POST("front/work/task/findWaitTaskList")
    fun findWaitTaskList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>

    /**
     * Both the add and update calls take a non-null value map, so every entry must carry a value;
     * the plan's id, if any, travels only inside the map.
     */
    @FormUrlEncoded
    @POST("front/work/workplan/addWorkPlan")
    fun insertWorkPlan(@FieldMap params: Map<String, Any>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/workplan/updateWorkPlan")
    fun updateWorkPlan(@FieldMap params: Map<String, Any>): Single<HttpResponse<Any?>>


    /**
     * planStatus is sent verbatim as a string. The path is completeWorkPlan even though the method
     * name suggests a general status update.
     */
    @FormUrlEncoded
    @POST("front/work/workplan/completeWorkPlan")
    fun updateWorkPlanStatus(@Field("workPlanId") workPlanId: Long, @Field("planStatus") planStatus: String): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/workplan/deleteWorkPlan")
    fun deleteWorkPlan(@Field("workPlanId") workPlanId: Long): Single<HttpResponse<Any?>>


    /**
     * The default pageSize of Int.MAX_VALUE is sent as 2147483647, which asks for every plan
     * matching searchTime on one page. With pageId defaulting to 1, a Kotlin caller that passes
     * only searchTime gets the whole result in a single request.
     */
    @FormUrlEncoded
    @POST("front/work/workplan/findWorkPlanList")
    fun queryWorkPlans(@Field("searchTime") searchTime: String, @Field("pageId") pageId: Int = 1, @Field("pageSize") pageSize: Int = Int.MAX_VALUE): Single<HttpResponse<ResponseListData<WorkPlan>?>>


    /**
     * Takes a month string and returns per-day MonthWorkSummary items in the paged wrapper.
     */
    @FormUrlEncoded
    @POST("front/work/workplan/findWorkPlanDays")
    fun queryMonthWorkPlans(@Field("searchMonth") searchMonth: String): Single<HttpResponse<ResponseListData<MonthWorkSummary>?>>


    @POST("front/work/workplan/notCompletedNum")
    fun queryWorkPlanNumber(): Single<HttpResponse<WorkPlanNumber?>>


    @POST("front/salary/salary/findSalaryNotRead")
    fun findSalaryNotRead(): Single<HttpResponse<Indicator?>>


    /**
     * Paged history; salaryId below is a Long, unlike most entity ids here.
     */
    @FormUrlEncoded
    @POST("front/salary/salary/findList")
    fun queryHistorySalary(@Field("pageId") pageId: Int, @Field("pageSize") pageSize: Int): Single<HttpResponse<ResponseListData<Salary>?>>


    @FormUrlEncoded
    @POST("front/salary/salary/findOne")
    fun querySalaryById(@Field("salaryId") salaryId: Long): Single<HttpResponse<Salary?>>


    @POST("front/salary/salary/findNewOne")
    fun querySalary(): Single<HttpResponse<Salary?>>


    /**
     * A full URL in the annotation overrides the Retrofit base URL, so this request goes to the
     * update host even on a client built with API_URL. testVersion is sent as the text true or
     * false.
     */
    @FormUrlEncoded
    @POST("https://update.example/getApkInfo.do")
    fun getApkInfo(@Field("packageName") packageName: String, @Field("testVersion") testVersion: Boolean): Single<HttpResponse<AppVersion?>>


    /**
     * Doubles are written with toString, so a latitude of 31.2304 is sent as signLatitude=31.2304.
     * signIn and signOut take the same four fields on different paths and both return an
     * AttendanceSetting.
     */
    @FormUrlEncoded
    @POST("front/attendance/sign/signIn")
    fun signIn(
        @Field("settingsId") settingsId: Int,
        @Field("signLatitude") signLatitude: Double,
        @Field("signLongitude") signLongitude: Double,
        @Field("signLocation") signLocation: String
    ): Single<HttpResponse<AttendanceSetting?>>


    @FormUrlEncoded
    @POST("front/attendance/sign/signOut")
    fun signOut(
        @Field("settingsId") settingsId: Int,
        @Field("signLatitude") signLatitude: Double,
        @Field("signLongitude") signLongitude: Double,
        @Field("signLocation") signLocation: String
    ): Single<HttpResponse<AttendanceSetting?>>


    /**
     * GET with no parameters, returning a nullable mutable list of settings; a settingsId from it
     * can be passed to signIn or signOut.
     */
    @GET("front/attendance/sign/getAttendanceSetting")
    fun getAttendanceSetting(): Single<HttpResponse<MutableList<AttendanceSetting>?>>

    @GET("front/attendance/sign/findSign")
    fun findSign(): Single<HttpResponse<SignInfo?>>


    /**
     * All four statistics calls take non-null field maps; the three detail calls below each return
     * a single AttendanceDetail for their category.
     */
    @FormUrlEncoded
    @POST("front/attendance/statistics/findAttendanceStatistics")
    fun findAttendanceStatistics(@FieldMap params: Map<String, Any>): Single<HttpResponse<MutableList<AttendanceSummary>?>>


    @FormUrlEncoded
    @POST("front/attendance/statistics/findLateOnStatistics")
    fun findLateOnStatistics(@FieldMap params: Map<String, Any>): Single<HttpResponse<AttendanceDetail?>>


    @FormUrlEncoded
    @POST("front/attendance/statistics/findEarlyOffStatistics")
    fun findEarlyOffStatistics(@FieldMap params: Map<String, Any>): Single<HttpResponse<AttendanceDetail?>>


    @FormUrlEncoded
    @POST("front/attendance/statistics/findNoSignStatistics")
    fun findNoSignStatistics(@FieldMap params: Map<String, Any>): Single<HttpResponse<AttendanceDetail?>>


    /**
     * Lives under the account module although it is grouped with attendance; it posts no fields.
     */
    @POST("front/account/attendance/findAllMember")
    fun findMember(): Single<HttpResponse<MutableList<AttendanceDepartment>?>>


    /**
     * Opens the apply family. Unlike the other families, several of its list and approve calls
     * take Map<String, Any>, which rules out null values at compile time.
     */
    @FormUrlEncoded
    @POST("front/work/apply/deleteApply")
    fun deleteApply(@Field("applyId") applyId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/apply/findApplyList")
    fun findApplyList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    /**
     * The parameter is named appId, but the wire name comes only from the annotation, so the field
     * sent is applyId.
     */
    @FormUrlEncoded
    @POST("front/work/apply/findOneApply")
    fun findOneApply(@Field("applyId") appId: Int?): Single<HttpResponse<Apply?>>


    @Multipart
    @POST("front/work/apply/addApply")
    fun addApply(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/apply/addApplyComment")
    fun addApplyComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/apply/deleteApplyComment")
    fun deleteApplyComment(@Field("commentId") commentId: Long): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/apply/findApplyComments")
    fun findApplyComments(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<ReplyBean>?>>


    @FormUrlEncoded
    @POST("front/work/apply/findWaitApplyList")
    fun findWaitApplyList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/apply/findNotReadApplyList")
    fun findNotReadApplyList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/work/apply/approveApply")
    fun approveApply(@FieldMap params: Map<String, Any>): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/work/apply/changeApproveUser")
    fun changeApplyApproveUser(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    /**
     * Opens the fieldwork family, whose paths are shorter and do not repeat the module name in
     * each verb.
     */
    @FormUrlEncoded
    @POST("front/fieldwork/list")
    fun findFieldworkList(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @FormUrlEncoded
    @POST("front/fieldwork/noreplyList")
    fun findFieldworkNoReplyList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    /**
     * Unlike the other fieldwork lists, items here are parsed into typed Fieldwork objects rather
     * than left as JsonObject.
     */
    @FormUrlEncoded
    @POST("front/fieldwork/discovery")
    fun findFieldworkDiscorey(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<Fieldwork>?>>


    @FormUrlEncoded
    @POST("front/fieldwork/someOneList")
    fun findSomeoneFieldworkList(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<JsonObject>?>>


    @Multipart
    @POST("front/fieldwork/add")
    fun addFieldwork(@Part vararg parts: MultipartBody.Part): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("front/fieldwork/del")
    fun deleteFieldwork(@Field("fieldworkId") fieldworkId: Int?): Single<HttpResponse<Any?>>


    @FormUrlEncoded
    @POST("/front/fieldwork/one")
    fun findOneFieldwork(@Field("fieldworkId") fieldworkId: Int?): Single<HttpResponse<Fieldwork?>>


    @FormUrlEncoded
    @POST("front/fieldwork/comment/add")
    fun addFieldworkComment(@FieldMap params: Map<String, Any?>): Single<HttpResponse<Any?>>


    /**
     * Sends the id under fieldworkCommentId, not the commentId used by the other families' comment
     * deletes.
     */
    @FormUrlEncoded
    @POST("front/fieldwork/comment/del")
    fun deleteFieldworkComment(@Field("fieldworkCommentId") commentId: Long): Single<HttpResponse<Any?>>


    @POST("front/fieldwork/label/list")
    fun fetchFieldworkLabels(): Single<HttpResponse<MutableList<FieldworkLabel>?>>


    @FormUrlEncoded
    @POST("front/fieldwork/comment/list")
    fun findFieldworkComments(@FieldMap params: Map<String, Any?>): Single<HttpResponse<ResponseListData<ReplyBean>?>>


    /**
     * The keyword goes in the keyWordsLike form field; an empty string is still sent as a field
     * with an empty value.
     */
    @FormUrlEncoded
    @POST("front/fieldwork/associatecustomer/list")
    fun fetchCustomers(@Field("keyWordsLike") keyword: String): Single<HttpResponse<ResponseListData<FieldworkCustomer>?>>


    /**
     * All four values are non-null and sent together, so a caller updating one value must still
     * supply the other three.
     */
    @FormUrlEncoded
    @POST("front/fieldwork/associatecustomer/update")
    fun updateAssociateCustomer(@Field("customerId") customerId: Long, @Field("customerName") customerName: String, @Field("customerPhone") customerPhone: String, @Field("location") location: String): Single<HttpResponse<Any?>>


    /**
     * Same two query parameters as queryKpiAssessment; only the path differs.
     */
    @GET("front/achievement/achievement/findUserAchievement")
    fun queryKpiSelfAssessment(@Query("userId") userId: Int, @Query("achievementSettingId") achievementSettingId: Int): Single<HttpResponse<KpiAchievement?>>


    @GET("front/achievement/achievement/findUserAchievementDetail")
    fun queryKpiAssessment(@Query("userId") userId: Int, @Query("achievementSettingId") achievementSettingId: Int): Single<HttpResponse<KpiAchievement?>>


    @FormUrlEncoded
    @POST("front/achievement/achievement/findRankList")
    fun queryKpiRanks(@FieldMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<KpiAchievement>?>>


    /**
     * Both paging values have defaults, so a bare Kotlin call sends pageId=1 and
     * pageSize=2147483647 to fetch every setting on one page.
     */
    @FormUrlEncoded
    @POST("front/achievement/setting/findSettingList")
    fun queryKpiRecord(@Field("pageId") pageId: Int = 1, @Field("pageSize") pageSize: Int = Int.MAX_VALUE): Single<HttpResponse<ResponseListData<KpiRecord>?>>


    @POST("front/achievement/setting/findLastSetting")
    fun queryKpiLastAssess(): Single<HttpResponse<KpiRecord?>>


    @GET("front/achievement/achievement/findSubordinateAchievement")
    fun queryKpiSubAssessments(@Query("userId") userId: Int, @Query("achievementSettingId") achievementSettingId: Int): Single<HttpResponse<MutableList<SubordinateList>?>>


    /**
     * startTime and endTime are sent as given in the query string; their format is set by the
     * caller.
     */
    @GET("front/achievement/achievement/findWorkSummary")
    fun queryKpiWorkSummary(@Query("userId") userId: Int, @Query("startTime") startTime: String, @Query("endTime") endTime: String): Single<HttpResponse<KpiWorkSummary?>>


    @FormUrlEncoded
    @POST("front/achievement/achievement/submitDefineScore")
    fun updateKpiAssessment(@Field("data") achievementJson: String, @Query("employeeCompleted") employeeCompleted: Boolean, @Query("leaderCompleted") leaderCompleted: Boolean): Single<HttpResponse<Any?>>


    /**
     * Each map entry becomes a query parameter via toString. As with field maps, Retrofit throws
     * on a null key or value.
     */
    @GET("front/account/company/companysystem/findList")
    fun findPolicyList(@QueryMap params: Map<String, Any>): Single<HttpResponse<ResponseListData<Policy>?>>


    @POST("front/account/activeness")
    fun activeness(): Single<HttpResponse<Any?>>


    companion object {
        // Ends with a slash, which Retrofit requires of a base URL. Relative paths above, such as
        // front/account/common, are appended to it.
        const val API_URL = "https://api.example/"
        // The host part of the absolute URL written into getApkInfo's annotation.
        const val API_URL_APP_UPDATE = "https://update.example/"

        // Has no trailing slash, so any path appended to it must begin with its own slash.
        const val IMAGE_URL = "https://uploads.example"

        // API_URL followed by a download path. Its trailing slash means anything appended becomes
        // the last path segment.
        const val FILE_URL = "https://api.example/front/account/company/companysystem/download/"
    }
}
