/*
 * Binds an approver grid to an ApprovePersonAdapter and keeps the helper's own copy of the chosen
 * users in step with it. Tapping the last cell opens the contact picker in multi-select mode for a
 * result. Deleting a person removes them from the copy, refreshes the grid and posts the new list
 * on the main bus.
 */
package com.landanor.linkservice.ui.common

import android.support.v7.app.AppCompatActivity
import android.widget.AdapterView

import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.ApproveListEvent
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.work.create.ApprovePersonAdapter
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.view.ItemGridView

class GridApproveChooseHelper(
    context: AppCompatActivity,
    igv: ItemGridView,
    approveList: List<User>
) {
    private val adapter: ApprovePersonAdapter = ApprovePersonAdapter(context)
    /**
     * Starts empty; the constructor's list is not copied here, so the grid shows nobody until
     * setData is called.
     */
    private val approveList: MutableList<User> = mutableListOf()

    init {
        igv.also {
            it.adapter = adapter
            it.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                if (position == adapter.count - 1) {
                    Utils.hideSoftInput(context)
                    ContactActivity.Builder(context)
                        .selectUsers(approveList)
                        .showDepartment()
                        .attachToUnselectUsers(approveList)
                        .attachToNoneUsers(AuthManager.getUserInfo(context).userId)
                        .mode(ContactActivity.Mode.Multi)
                        .startForResult(REQUEST_APPROVE)
                }
            }
            adapter.setOnDeleteListener(object : ApprovePersonAdapter.OnDeletePicListener {
                override fun onDeletePic(position: Int) {
                    // Qualified with the class name because inside init the constructor parameter
                    // of the same name shadows this field.
                    this@GridApproveChooseHelper.approveList.removeAt(position)
                    adapter.setData(this@GridApproveChooseHelper.approveList)
                    MainRxBus.get().post(ApproveListEvent(this@GridApproveChooseHelper.approveList))
                }
            })
        }
    }

    fun setData(approveList: List<User>) {
        this.approveList.clear()
        this.approveList.addAll(approveList)
        adapter.setData(this.approveList)
    }

    companion object {
        /**
         * Request code the picker is started with; result handling in the activity has to match
         * it.
         */
        const val REQUEST_APPROVE = 1002
    }
}
