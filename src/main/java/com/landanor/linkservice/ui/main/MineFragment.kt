/*
 * Shows the signed-in user's avatar, name and position, opens the user, contact, draft, policy and
 * setting screens, and keeps a badge with the user's saved draft count. The fragment registers on
 * MainRxBus in onViewCreated and unregisters in onDestroyView, so its two subscriber methods get
 * events only while the view exists. The draft count is read from the stored FieldworkDb rows for
 * the current userId. This happens once when the view is created and again on every DraftNumChange
 * event. User info is read from AuthManager each time it is needed rather than kept in a field.
 */
package com.landanor.linkservice.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.common.imagepreviewer.ImagePreviewActivity
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.db.FieldworkDb
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.DraftNumChange
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.contact.ContactActivity
import com.landanor.linkservice.ui.mine.DraftActivity
import com.landanor.linkservice.ui.mine.SettingActivity
import com.landanor.linkservice.ui.mine.UserActivity
import com.landanor.linkservice.ui.policy.PolicyActivity
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.glide.ImageLoader
import kotlinx.android.synthetic.main.fragment_mine.*
import org.litepal.crud.DataSupport

class MineFragment : KtBaseFragment() {
    companion object {
        fun newInstance() = MineFragment()

        val TAG: String = MineFragment::class.java.name
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_mine, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // This pairs with the register call in onViewCreated; without it the bus could still call
        // handlers that touch views which no longer exist.
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onDraftNumChange(draftNumChange: DraftNumChange) {
        updateDraftNum()
    }

    @Subscribe
    fun onUserUpdate(str: String) {
        // The bus delivers plain strings here; only a string equal to UserActivity's simple class
        // name reloads the avatar, and any other string is ignored.
        if (str == UserActivity::class.java.simpleName) {
            ImageLoader.displayCircleImage(mActivity, AuthManager.getUserInfo(mActivity).fullAvatar, iv_head)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MainRxBus.get().register(this)

        ImageLoader.displayCircleImage(mActivity, AuthManager.getUserInfo(mActivity).fullAvatar, iv_head)
        // The preview click is attached only when the raw avatar is non-empty, so a user without
        // an avatar has no click action on the head image.
        if (AuthManager.getUserInfo(mActivity).avatar.isNotEmpty()) {
            iv_head.setOnClickListener {
                val list = arrayListOf<String>()
                // fullAvatar is read when the click happens, so the preview shows the current
                // avatar even after it has been changed.
                list.add(AuthManager.getUserInfo(mActivity).fullAvatar)
                ImagePreviewActivity.start(mActivity, list, 0, R.drawable.default_picture)
            }
        }
        ViewUtils.textView(tv_name, AuthManager.getUserInfo(mActivity).name)
        ViewUtils.textView(tv_position, AuthManager.getUserInfo(mActivity).position)

        cl_user_summary.setOnClickListener {
            UserActivity.start(context!!)
        }
        cl_contact.setOnClickListener {
            ContactActivity
                    .Builder(this)
                    .mode(ContactActivity.Mode.NONE)
                    .showDepartment()
                    .start()
        }
        cl_draft.setOnClickListener {
            startActivity(Intent(mActivity, DraftActivity::class.java))
        }
        cl_policy.setOnClickListener {
            startActivity(Intent(mActivity, PolicyActivity::class.java))
        }
        cl_setting.setOnClickListener {
            startActivity(Intent(mActivity, SettingActivity::class.java))
        }
        // This sets the badge for the first time; later updates come only through
        // onDraftNumChange.
        updateDraftNum()
    }

    private fun updateDraftNum() {
        // Rows are loaded in full just to be counted, matched by userId passed as a string
        // argument; for example, three stored rows for this user give a badge showing "3".
        val list = DataSupport.where("userId = ?", AuthManager.getUserInfo(mActivity).userId.toString()).find(FieldworkDb::class.java)
        val draftNum = list.size
        //hide the draft number badge when there are no drafts
        if (draftNum == 0) {
            tv_draft_num.visibility = View.GONE
            return
        }
        //set the draft number text
        tv_draft_num.visibility = View.VISIBLE
        tv_draft_num.text = draftNum.toString()
    }
}
