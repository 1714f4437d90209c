/*
 * Lists the signed-in user's saved fieldwork drafts from the local LitePal table, newest first,
 * and lets each row be opened for editing, resubmitted to the server, or deleted after
 * confirmation. loadDrafts is the single path that re-queries the table, pushes the rows into
 * DraftAdapter and switches between the list and the empty view. It runs on creation, after a
 * local delete, after a successful resubmit and whenever a DraftNumChange event arrives on
 * MainRxBus, so any screen that posts that event keeps this list current. A draft is always
 * matched for deletion by its draftTime together with the current userId.
 */
package com.landanor.linkservice.ui.mine

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.FieldworkLabel
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.db.FieldworkDb
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.DraftNumChange
import com.landanor.linkservice.rxbus.event.WorkRefreshEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.fieldwork.CreateFieldworkActivity
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.view.SureOrCancelDialog
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_draft.*

import okhttp3.MultipartBody

import org.litepal.crud.DataSupport

class DraftActivity : KtBaseActivity() {
    /**
     * Created in onCreate before the first loadDrafts call; the safe call in loadDrafts skips the
     * refresh while it is still null.
     */
    private var draftAdapter: DraftAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draft)
        tb_draft.setTitle(R.string.str_draft)
        tb_draft.style(TitleBar.STYLE.BLUE)
        val layoutManager = LinearLayoutManager(mActivity,LinearLayoutManager.VERTICAL,false)
        rv_draft.layoutManager = layoutManager
        rv_draft.addDefaultDecoration(this)
        draftAdapter = DraftAdapter()
        rv_draft.adapter = draftAdapter
        loadDrafts()
        // Registration comes after the first load, so the list is filled directly rather than by
        // an event; onDestroy unregisters so the bus stops delivering to this activity.
        MainRxBus.get().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    /**
     * Any DraftNumChange post triggers a full reload, including the ones this activity sends
     * itself, so a local delete can reload the list twice.
     */
    @Subscribe
    fun onUpdateDb(event: DraftNumChange){
        loadDrafts()
    }

    private fun loadDrafts() {
        // Filters by the current user's id passed as a string bind argument and sorts by draftTime
        // descending, so the newest draft is row 0. An empty result only swaps the visible views
        // and leaves the adapter's previous rows in place.
        val results = DataSupport.where("userId = ?", AuthManager.getUserInfo(mActivity).userId.toString()).order("draftTime desc").find(FieldworkDb::class.java)
        if (results.isEmpty()) {
            rv_draft.visibility = View.GONE
            data_null.visibility = View.VISIBLE
        } else {
            rv_draft.visibility = View.VISIBLE
            data_null.visibility = View.GONE
            draftAdapter?.refresh(results)
        }
    }

    inner class DraftAdapter : RecyclerSwipeAdapter<DraftAdapter.ViewHolder>() {

        /**
         * Replaced wholesale by refresh; the positions passed to onBindViewHolder index into this
         * list.
         */
        private val items: MutableList<FieldworkDb> = ArrayList()

        /**
         * Tells the swipe library which child view of each row is the SwipeLayout whose open or
         * closed state it tracks.
         */
        override fun getSwipeLayoutResourceId(position: Int): Int {
            return R.id.swipe
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftAdapter.ViewHolder {
            return ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.item_draft, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: DraftAdapter.ViewHolder, position: Int) {
            holder.bindData(items[position])

        }

        /**
         * Copies the rows instead of keeping the caller's list, then redraws every row, since no
         * per-item change notifications are sent.
         */
        fun refresh(data: List<FieldworkDb>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val swipeLayout: SwipeLayout = itemView.findViewById(R.id.swipe)
            private val timeView: TextView = itemView.findViewById(R.id.tv_time)
            private val resendView: TextView = itemView.findViewById(R.id.tv_resend)
            private val deleteView: FrameLayout = itemView.findViewById(R.id.fl_del)
            private val itemLayout: ConstraintLayout = itemView.findViewById(R.id.cl_item)

            fun bindData(item: FieldworkDb) {
                // LayDown keeps the action buttons fixed underneath while the row surface slides
                // away to reveal them.
                swipeLayout.showMode = SwipeLayout.ShowMode.LayDown
                timeView.text = TimeUtils.getFormattedTime(item.draftTime)
                // Opens CreateFieldworkActivity with the whole FieldworkDb entry as an extra and
                // the fromDraft flag set, so editing starts from the stored values.
                itemLayout.setOnClickListener {
                    mActivity.startActivity(
                            Intent(mActivity, CreateFieldworkActivity::class.java)
                                .putExtra("fromDraft",true)
                                .putExtra("fieldworkFromDraft",item)
                    )

                }
                resendView.setOnClickListener {
                    submit(item)
                }
                deleteView.setOnClickListener {
                    // The row is only removed once the dialog's confirm action runs. The reload
                    // and the DraftNumChange post follow only when at least one row was actually
                    // deleted.
                    val dialog = SureOrCancelDialog.newInstance("确定删除？")
                    dialog.setOnSureClickListener {
                        val result = DataSupport.deleteAll(
                                FieldworkDb::class.java, "draftTime = ? and userId = ?", item.draftTime.toString(),
                                AuthManager.getUserInfo(mActivity).userId.toString()
                                                          )
                        if (result > 0) {
                            loadDrafts()
                            MainRxBus.get().post(DraftNumChange())
                        }
                    }
                    dialog.show(supportFragmentManager,"delete")
                }
                // Hands the row and its current adapter position to the swipe library's item
                // manager, which keeps each position's swipe state as holders are recycled.
                mItemManger.bindView(itemView,adapterPosition)

            }

        }
    }

    /**
     * Turns a stored draft into a multipart addFieldwork request. Scalar fields become text form
     * parts and stored image paths become file parts. On success, the local copy is deleted.
     */
    private fun submit(item: FieldworkDb) {
        val fieldworkParams = mutableMapOf<String, Any>()
        val time = Date()
        // The fieldwork time is the moment of resubmission, not draftTime, formatted as
        // year-month-day hours:minutes:seconds in the device locale.
        val s = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(time)
        fieldworkParams["fieldworkTime"] = s
        fieldworkParams["longitude"] = item.longitude
        fieldworkParams["latitude"] = item.latitude
        fieldworkParams["location"] = item.location
        fieldworkParams["note"] = item.note
        // fieldworkLabel holds a FieldworkLabel as JSON. When it is empty, labelId, labelType and
        // labelData are all left out of the request.
        if (item.fieldworkLabel.isNotEmpty()) {
            val label: FieldworkLabel = Gson().fromJson(item.fieldworkLabel, FieldworkLabel::class.java)
            fieldworkParams["labelId"] = label.labelId
            fieldworkParams["labelType"] = label.labelType
            fieldworkParams["labelData"] = item.labelData
        }

        // selectedUsers is a JSON array of User, and only their ids are sent. The list is later
        // turned into text, so users with ids 3 and 8 go out as "[3, 8]".
        if (item.selectedUsers.isNotEmpty()) {
            val selectUsers: List<User> = Gson().fromJson(item.selectedUsers,
                    object : TypeToken<List<User>>() {}.type)
            val userId = mutableListOf<Int>()
            for (user in selectUsers) {
                userId.add(user.userId)
            }
            fieldworkParams["searchUserIds"] = userId
        }

        val params = mutableListOf<MultipartBody.Part>()
        // Every value goes through toString here, so numbers and lists are sent as plain text
        // fields.
        for (param in fieldworkParams) {
            params.add(MultipartBody.Part.createFormData(param.key, param.value.toString()))
        }

        // imagesData is a JSON array of path strings. Each path is passed to
        // AppClient.prepareFilePart and added under the repeated name imageFiles[].
        if (item.imagesData.isNotEmpty()) {
            val imageFiles: List<String> = Gson().fromJson(item.imagesData, object : TypeToken<List<String>>() {}.type)
            for (imageFile in imageFiles) {
                val imagePart = AppClient.prepareFilePart("imageFiles[]", imageFile)
                params.add(imagePart)
            }
        }
        // The request runs on the IO scheduler and its result is delivered on the main thread,
        // where the toast and list updates can touch views.
        AppClient.apiStore.addFieldwork(*params.toTypedArray())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this) {
                    override fun onResult(model: Any?) {
                        Toast.makeText(this@DraftActivity, "签到成功", Toast.LENGTH_SHORT).show()
                        // Removes the sent draft with the same draftTime and userId match used by
                        // manual delete and reloads only if a row went. The two bus events are
                        // posted whatever the delete returned.
                        val result = DataSupport.deleteAll(
                                FieldworkDb::class.java,
                                "draftTime = ? and userId = ?", item.draftTime.toString(),
                                AuthManager.getUserInfo(mActivity).userId.toString()
                                                          )
                        if (result > 0) {
                            loadDrafts()
                        }
                        val event = WorkRefreshEvent()
                        event.fieldworkId=127
                        MainRxBus.get().post(event)
                        MainRxBus.get().post(DraftNumChange())
                    }
                })
    }
}
