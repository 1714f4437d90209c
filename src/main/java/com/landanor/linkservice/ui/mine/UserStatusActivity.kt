/*
 * Shows one followed employee's work records for a chosen day, lets the user pick another day,
 * open the employee's profile, open a record's detail screen or stop following the employee.
 * onCreate builds the title bar, the header and the list, then runs the first query. Each query
 * reads the day from the date label, turns each returned JSON object into a UserStatusInfo by its
 * workType, and hands the whole list to the adapter, which swaps its contents. Bus events re-run
 * the query or close the screen. The adapter picks a sign-in, sign-out or common row layout from
 * each item's numeric type.
 */
package com.landanor.linkservice.ui.mine

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.bigkoo.pickerview.TimePickerView
import com.google.gson.JsonObject
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.userstatus.UserStatusInfo
import com.landanor.linkservice.pojo.work.WorkTypeEnum
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.common.LocationView
import com.landanor.linkservice.ui.work.detail.ApplyDetailActivity
import com.landanor.linkservice.ui.work.detail.FieldworkDetailActivity
import com.landanor.linkservice.ui.work.detail.JournalDetailActivity
import com.landanor.linkservice.ui.work.detail.LeaveDetailActivity
import com.landanor.linkservice.ui.work.detail.LoanDetailActivity
import com.landanor.linkservice.ui.work.detail.ReimburseDetailActivity
import com.landanor.linkservice.ui.work.detail.TaskDetailActivity
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.glide.ImageLoader
import com.landanor.linkservice.view.SureOrCancelDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_user_status.*
import kotlinx.android.synthetic.main.item_attention_type_common.view.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals

class UserStatusActivity : KtBaseActivity() {

    /**
     * Read once on first use from the "user" extra that start puts in; without that extra an empty
     * User is used.
     */
    private val user: User by lazy {
        intent.getParcelableExtra<User>("user") ?: User()
    }
    /**
     * Formats both the date label and, through that label, the day sent to the server.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Updated by the date picker; it starts as the current day.
     */
    private var selectedDate = Date()

    /**
     * Fetches the records for the day shown in tv_search_date, so the label must be set before the
     * first call, which initUserHeader does before onCreate calls this.
     */
    private fun queryUserStatus() {
        val queryUserStatus = AppClient.apiStore
                .queryUserStatusInfo(user.userId, "${tv_search_date.text} 00:00:00")
        queryUserStatus.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<List<JsonObject>>(this) {
                    // Only the objects whose workType matches one of the cases below become list
                    // items; the rest are dropped, so the list can be shorter than the response.
                    override fun onResult(model: List<JsonObject>?) {
                        val list = mutableListOf<UserStatusInfo>()
                        model?.forEach {
                            // Matched against the enum constant names, with "attendance" as the
                            // only case given as a literal string.
                            val item = when(it["workType"].asString) {
                                WorkTypeEnum.diary.name -> {
                                    UserStatusInfo.parseJournal(it)
                                }
                                WorkTypeEnum.leave.name -> {
                                    UserStatusInfo.parseLeave(it)
                                }
                                WorkTypeEnum.reimburse.name -> {
                                    UserStatusInfo.parseReimburse(it)
                                }
                                WorkTypeEnum.loan.name -> {
                                    UserStatusInfo.parseLoan(it)
                                }
                                WorkTypeEnum.task.name -> {
                                    UserStatusInfo.parseTask(it)
                                }
                                WorkTypeEnum.apply.name -> {
                                    UserStatusInfo.parseApply(it)
                                }
                                WorkTypeEnum.fieldwork.name -> {
                                    UserStatusInfo.parseFieldwork(it)
                                }
                                "attendance" -> {
                                    UserStatusInfo.parseAttendance(it)
                                }
                                else -> return@forEach
                            }
                            // A single new list is built and passed to setItems, so the old rows
                            // are replaced rather than appended to.
                            list.add(item)
                        }
                        (rv_status.adapter as TheAdapter).setItems(list)
                    }

                    // Called on every query, including those started by the picker or a refresh
                    // event, though only onCreate shows the dialog.
                    override fun onFinish() {
                        dismissProgressDialog()
                    }
                })
    }

    private fun initTitleBar() {
        title_bar.setTitle("关注员工")
        // Unfollowing first asks for confirmation, and only the confirm button calls
        // cancelAttention.
        title_bar.setMenuWithText("取关") {
            val sureDialog = SureOrCancelDialog.newInstance("确定取消关注？")
            sureDialog.setOnSureClickListener {
                cancelAttention()
            }
            sureDialog.show(supportFragmentManager, "AttentionDialog")
        }
        title_bar.setMenuTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * After the server accepts the delete, it shows a toast, posts an AttentionEvent so other
     * screens can refresh, and closes this screen.
     */
    private fun cancelAttention() {
        val deleteAttentionUser = AppClient.apiStore
                .deleteAttentionUser(user.userId)
        deleteAttentionUser.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        Toast.makeText(this@UserStatusActivity, "已取消关注", Toast.LENGTH_SHORT)
                                .show()
                        MainRxBus.get().post(AttentionEvent())
                        finish()
                    }
                })
    }

    @SuppressLint("SetTextI18n")
    private fun initUserHeader() {
        // Choosing a date stores it, rewrites the label and re-queries, in that order, because the
        // query reads the label text.
        val timePicker = TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener { date, _ ->
            selectedDate = date
            tv_search_date.text = dateFormat.format(selectedDate)
            queryUserStatus()
        })
                .setType(booleanArrayOf(true, true, true, false, false, false))
                .build()
        // Sets the initial label to today before onCreate runs the first query.
        tv_search_date.text = dateFormat.format(selectedDate)
        tv_search_date.setOnClickListener {
            timePicker.show()
        }

        ImageLoader.displayCircleImage(this,
                R.drawable.head,
                user.fullAvatar,
                iv_user_icon)
        iv_user_icon.setOnClickListener {
            // Opens the profile screen for this employee's id.
            UserActivity.start(this, user.userId)
        }
        // The summary joins department, position and name with dashes.
        tv_user_summary.text =
                "${user.department?.departmentName}-${user.position}-${user.name}"
    }

    private fun initRecyclerView() {
        rv_status.layoutManager = LinearLayoutManager(this)
        rv_status.adapter = TheAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_status)
        initTitleBar()
        initUserHeader()
        initRecyclerView()
        // The dialog shown here is dismissed in the query's onFinish.
        showProgressDialog()
        queryUserStatus()
        // Registered only after the first query has started, and unregistered in onDestroy so the
        // bus stops calling a destroyed screen.
        MainRxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    /**
     * Closes this screen when a follow-state event says this same user is no longer followed.
     */
    @Subscribe
    fun onRefresh(event: AttentionEvent) {
        if (!event.attention && event.userId == user.userId) {
            finish()
        }
    }

    /**
     * Any work refresh event re-runs the query for the day currently shown.
     */
    @Subscribe
    fun onRefresh(event: WorkRefreshEvent) {
        queryUserStatus()
    }

    /**
     * Holds the day's items and uses each item's type directly as its view type.
     */
    private class TheAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<UserStatusInfo>()

        /**
         * Clears and refills in place, then redraws every row, since there is no per-item diff.
         */
        fun setItems(list: List<UserStatusInfo>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return getItemType(position)
        }

        /**
         * The 1 and 9 cases must match onCreateViewHolder, or the cast to SignViewHolder or
         * CommonViewHolder fails.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(getItemViewType(position)) {
                1, 9 -> (holder as SignViewHolder).bind(items[position])
                else -> (holder as CommonViewHolder).bind(items[position])
            }
        }

        /**
         * Type 1 gets the sign-in layout, type 9 the sign-out layout, and every other type the
         * common layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                1 -> SignViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_attention_type_sign_in, parent, false))
                9 -> SignViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_attention_type_sign_out, parent, false))
                else -> CommonViewHolder(LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_attention_type_common, parent, false))
            }
        }

        private inner class SignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val signInOrOutView: TextView = itemView.findViewById(R.id.tv_sign_in_or_out)
            private val dateView: TextView = itemView.findViewById(R.id.tv_date)
            private val lineTopView: View = itemView.findViewById(R.id.view_line_top)
            private val lineBottomView: View = itemView.findViewById(R.id.view_line_bottom)
            private val locationView = itemView.findViewById<LocationView>(R.id.lv_location)

            fun bind(info: UserStatusInfo) {
                // A status of exactly "true" picks the first colour; any other value, null
                // included, picks the second. Each Long literal is narrowed with toInt to a packed
                // colour int.
                val color = (if (info.status == "true") 0xffff2c3033L else 0xfff4384eL).toInt()
                signInOrOutView.setTextColor(color)
                signInOrOutView.text = info.title
                dateView.text = info.date
                // Passes the location view and its text to ViewUtils.textView before the
                // coordinates are set, the same order the common row uses.
                ViewUtils.textView(locationView, info.location)
                locationView.setLocation(info.location, info.latitude, info.longitude)
                updateDividers(adapterPosition, lineTopView, lineBottomView)
            }
        }

        /**
         * Used for every type except 1 and 9; its click handler opens the detail screen for the
         * item's type.
         */
        private inner class CommonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val titleView: TextView = itemView.findViewById(R.id.tv_title)
            private val dateView: TextView = itemView.findViewById(R.id.tv_date)
            private val tagView: TextView = itemView.findViewById(R.id.tv_tag)
            private val statusView: TextView = itemView.findViewById(R.id.tv_status)
            private val contentView: TextView = itemView.findViewById(R.id.tv_content)
            private val executorView: TextView = itemView.findViewById(R.id.tv_executor)
            private val deadTimeView: TextView = itemView.findViewById(R.id.tv_dead_time)
            private val locationView: LocationView = itemView.findViewById(R.id.lv_location)
            private val lineTopView: View = itemView.findViewById(R.id.view_line_top)
            private val lineBottomView: View = itemView.findViewById(R.id.view_line_bottom)
            
            private val contentWidth: Int

            init {
                // Image area width: screen width minus 83dp. For example, a 1080px-wide screen at
                // density 3 gives 1080 - 249 = 831px.
                contentWidth = itemView.context.resources.displayMetrics.widthPixels - itemView.context.dip(83)
                itemView.setOnClickListener {
                    // Looks up the item when clicked, not when bound, so it uses the row's current
                    // position.
                    val item = items.getOrNull(adapterPosition) ?: return@setOnClickListener
                    // item type -> detail screen of that work type
                    when (item.type) {
                        3 -> LeaveDetailActivity.start(it.context, item.id)
                        5 -> ReimburseDetailActivity.start(it.context, item.id)
                        4 -> LoanDetailActivity.start(it.context, item.id)
                        8 -> ApplyDetailActivity.start(it.context, item.id)
                        7 -> JournalDetailActivity.start(it.context, item.id)
                        6 -> TaskDetailActivity.start(it.context, item.id)
                        2 -> FieldworkDetailActivity.start(it.context, item.id)
                    }
                }
            }

            @SuppressLint("SetTextI18n")
            fun bind(info: UserStatusInfo) {
                // Watermarked images are used only for type 2 rows, and then only if the company
                // switch enables fieldWorkWaterMark.
                val withWaterMark = if (info.type == 2) {
                    AuthManager.getCompanySwitch(itemView.context).fieldWorkWaterMark
                } else {
                    false
                }
                itemView.igv_images.attachImages(info.images, 4,4, contentWidth, withWaterMark)
                titleView.text = info.title
                dateView.text = info.date
                tagView.setCompoundDrawablesWithIntrinsicBounds(info.tagResId, 0, 0, 0)
                tagView.text = info.tagName
                statusView.text = info.status
                // statusColor is a colour resource id, resolved here against the row's context.
                statusView.setTextColor(ContextCompat.getColor(itemView.context, info.statusColor))
                // The optional fields all go through ViewUtils.textView.
                ViewUtils.textView(contentView, info.content)
                ViewUtils.textView(executorView, info.executor)
                ViewUtils.textView(deadTimeView, info.deadTime)
                ViewUtils.textView(locationView, info.location)
                locationView.setLocation(info.location, info.latitude, info.longitude)
                // Uses adapterPosition, so the dividers are recomputed each time a row is rebound.
                updateDividers(adapterPosition, lineTopView, lineBottomView)
            }
        }

        /**
         * Returns the item's own type code, which becomes the view type.
         */
        private fun getItemType(position: Int) = items[position].type

        /**
         * Hides the outer ends of the timeline line. With three items, row 0 shows only the bottom
         * line, row 1 shows both and row 2 shows only the top. A single row shows neither.
         */
        private fun updateDividers(position: Int, topView: View, bottomView: View) {
            when {
                // Checked first, because with one item position 0 is both the first and the last
                // row.
                itemCount == 1 -> {
                    topView.visibility = View.GONE
                    bottomView.visibility = View.GONE
                }
                position == 0 -> {
                    topView.visibility = View.GONE
                    bottomView.visibility = View.VISIBLE
                }
                position == itemCount - 1 -> {
                    topView.visibility = View.VISIBLE
                    bottomView.visibility = View.GONE
                }
                else -> {
                    topView.visibility = View.VISIBLE
                    bottomView.visibility = View.VISIBLE
                }
            }
        }
    }

    companion object {
        /**
         * Passes the user under the same "user" key that the lazy user property reads.
         */
        fun start(context: Context, user: User) {
            context.startActivity(AnkoInternals.createIntent(context, UserStatusActivity::class.java,
                    arrayOf("user" to user)))
        }
    }
}
