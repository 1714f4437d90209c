/*
 * Shows a user profile, either the signed-in user's own or another user's. It can also follow or
 * unfollow the shown user and replace the own avatar. onCreate chooses between loadSelfInfo and
 * loadUser, and both results go through showUser, which fills the views and records the shown id
 * in the userId field. The follow switch and updateAttention act on that field, so they rely on
 * showUser having run first. Changing the avatar takes several steps: the selector compresses the
 * picked photo, startClipActivity opens the clip screen with request code 1034, onActivityResult
 * receives the clipped path, and uploadAvatar sends it.
 */
package com.landanor.linkservice.ui.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.landanor.common.imagepreviewer.ImagePreviewActivity
import com.landanor.common.imagepreviewer.ImageSelector
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.pojo.userstatus.CourseEnum
import com.landanor.linkservice.pojo.userstatus.GrowthBean
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.BaseApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.AttentionEvent
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.BaseInterface
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.ImageOriginHelper
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.glide.ImageLoader
import com.landanor.linkservice.view.SwitchButton
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_user.*

import org.jetbrains.anko.intentFor

class UserActivity : KtBaseActivity() {
    /**
     * Only a successful result for request code 1034, the code startClipActivity uses, is handled.
     * The clipped file path comes back in the "clipPath" extra, and nothing is uploaded when that
     * extra is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1034) {
            val headPath = data?.getStringExtra("clipPath")
            headPath?.let {
                uploadAvatar(it)
            }
        }
    }

    /**
     * Id of the profile on screen, set only in showUser and read by updateAttention. It stays -1
     * until a profile has loaded.
     */
    private var userId: Int = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        setupTitleBar()

        // This local value shadows the field, so the field is not set here. getIntExtra falls back
        // to -1, so a missing id, a negative id or the signed-in user's own id all lead to the
        // own-profile branch.
        val userId = intent.getIntExtra("userId", -1)
        if (userId>=0 && userId != AuthManager.getUserInfo(this).userId){
            loadUser(userId)
            findViewById<ImageView>(R.id.iv_arrow_avatar).visibility = View.GONE
        }else{
            loadSelfInfo()
            findViewById<ImageView>(R.id.iv_arrow_avatar).visibility = View.VISIBLE
            // Only the own profile gets the avatar arrow and the click handler that opens the
            // photo selector.
            findViewById<ConstraintLayout>(R.id.cl_avatar).setOnClickListener {
                createAvatarSelector().show(supportFragmentManager,"Avatar")
            }
        }
        findViewById<SwitchButton>(R.id.switch_attention).setOnStateChangedListener(object : SwitchButton.OnStateChangedListener {
            override fun toggleToOn(view: SwitchButton) {
                updateAttention(true)
            }

            override fun toggleToOff(view: SwitchButton) {
                updateAttention(false)
            }

        })
    }

    /**
     * Sends a save or delete follow request for the shown user, depending on target.
     */
    private fun updateAttention(target:Boolean){
        val io = if (target) AppClient.apiStore.saveAttentionUser(userId) else AppClient.apiStore.deleteAttentionUser(userId)
        io.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : BaseApiCallback<Any>(){
                    override fun onResult(model: Any?) {
                    }

                    override fun onFinish() {
                        dismissProgressDialog()
                    }

                    override fun onSubscribe(d: Disposable) {
                        addDisposable(d)
                        showProgressDialog()
                    }

                    // The switch is moved to the target state and an AttentionEvent is posted only
                    // when the response status is true. Only the unfollow branch fills in the
                    // event's flag and userId. onFinish is called directly here so the progress
                    // dialog is dismissed once the response is handled.
                    override fun onSuccess(t: HttpResponse<out Any?>) {
                        if (t.status){
                            val attentionEvent = AttentionEvent()
                            if (target){
                                Toast.makeText(this@UserActivity,"关注成功", Toast.LENGTH_SHORT).show()
                            }else{
                                Toast.makeText(this@UserActivity,"取消关注成功", Toast.LENGTH_SHORT).show()
                                attentionEvent.attention = false
                                attentionEvent.userId = userId
                            }
                            findViewById<SwitchButton>(R.id.switch_attention).toggleSwitch(target)
                            MainRxBus.get().post(attentionEvent)
                        }else{
                            Toast.makeText(this@UserActivity,"暂无关注权限", Toast.LENGTH_SHORT).show()
                        }
                        onFinish()
                    }

                })
    }

    /**
     * Allows a single photo. The first selected path is compressed through ImageOriginHelper, and
     * the compressed path is what goes to the clip screen.
     */
    private fun createAvatarSelector(): ImageSelector {
        return ImageSelector.Builder()
                .maxSelectCount(1)
                .setOnSelectPhotosListener {
                    val path = ImageOriginHelper.compress(this@UserActivity, it[0], false)
                    startClipActivity(path)
                }
                .build()
    }

    companion object {
        /**
         * Calling this with no userId opens the signed-in user's own profile, because onCreate
         * treats the missing id as -1.
         */
        fun start(context: Context, userId: Int? = null) {
            context.startActivity(context.intentFor<UserActivity>("userId" to userId))
        }
    }

    /**
     * Fetches the signed-in user, saves the result in AuthManager and posts the class's simple
     * name on MainRxBus. Listeners on the bus can use that string as a signal that the stored user
     * has changed.
     */
    private fun loadSelfInfo() {
        AppClient.apiStore.getInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<User>(this as BaseInterface) {
                    override fun onResult(model: User?) {
                        model?.let {
                            AuthManager.setUserInfo(this@UserActivity, it)
                            MainRxBus.get().post(UserActivity::class.java.simpleName)
                            showUser(it)
                        }
                    }
                })
    }

    private fun loadUser(userId: Int) {
        AppClient.apiStore.getUserInfo(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<User>(this@UserActivity) {
                    override fun onResult(model: User?) {
                        model?.let {
                            showUser(it)
                        }
                    }
                })
    }


    /**
     * Fills every profile view from the user and records user.userId for the follow requests.
     */
    private fun showUser(user: User) {
        userId = user.userId
        tv_user_name.text = user.name
        tv_user_gender.text = user.meaningfulGender
        tv_user_department.text = user.department?.departmentName
        tv_user_career.text =user.position
        // The phone number is shown for the own profile, or for other users when the company allows it
        var phone =false
        // For another user, the phone row becomes visible only when the user has a company and the
        // company switch allows phone numbers. If the switch is off, the row is hidden. If company
        // is null, the row's visibility is left unchanged.
        if (user.userId != AuthManager.getUserInfo(this).userId){
            user.company?.let {
                if (AuthManager.getCompanySwitch(this).showPhoneNumber){
                    phone =true
                }else{
                    cl_phone.visibility = View.GONE
                }
            }
        }else{
            phone =true
        }

        if (phone){
            cl_phone.visibility =View.VISIBLE
            // The phone shown is user.username.
            tv_user_phone.text = user.username
        }
        switch_attention.isOpened = user.attention
        val fullAvatar = user.fullAvatar
        ImageLoader.displayCircleImage(this, fullAvatar, iv_avatar)

        setupAvatarPreview(user)
        // The growth timeline section is made visible only when the user has course records.
        if (user.userCourseModels.isNotEmpty()) {
            showGrowth(user.userCourseModels)
        }
    }

    private fun startClipActivity(path:String){
        val intent = Intent(this, ClipPictureActivity::class.java)
        intent.putExtra("originPath",path)
        startActivityForResult(intent,1034)
    }

    /**
     * Each call installs a new adapter and layout manager. Nested scrolling is turned off so the
     * list scrolls together with its parent.
     */
    private fun showGrowth(growthList:List<GrowthBean>){
        ll_growth.visibility = View.VISIBLE

        val linearLayoutManager = LinearLayoutManager(this)
        rv_growth.layoutManager = linearLayoutManager
        rv_growth.isNestedScrollingEnabled =false
        val adapter= GrowthAdapter()
        rv_growth.adapter= adapter
        adapter.refresh(growthList)
    }

    /**
     * Called after an avatar upload. It refreshes the stored user and the preview URL without
     * redrawing the other profile fields.
     */
    private fun reloadCurrentUser() {
        AppClient.apiStore.getInfo().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : ApiCallback<User>(this as BaseInterface) {

                    override fun onResult(model: User?) {
                        model?.let {
                            AuthManager.setUserInfo(this@UserActivity,it)
                            setupAvatarPreview(it)
                            MainRxBus.get().post(UserActivity::class.java.simpleName)
                        }
                    }
                })
    }

    private fun setupTitleBar() {
        tb_user.setTitle(R.string.str_user)
        tb_user.style(TitleBar.STYLE.BLUE)
    }

    /**
     * A preview click handler is added only when the avatar is non-empty. It opens a one-item list
     * at index 0, with default_picture as the fallback image.
     */
    private fun setupAvatarPreview(user: User) {
        if (user.avatar.isNotEmpty()) {
            val imageUrls = ArrayList<String>()
            imageUrls.add(user.fullAvatar)
            iv_avatar.setOnClickListener {
                ImagePreviewActivity.start(this@UserActivity, imageUrls, 0, R.drawable.default_picture)
            }
        }
    }

    private fun uploadAvatar(path: String) {
        // The file is sent under the multipart part name "imageFiles[]".
        val file = AppClient.prepareFilePart("imageFiles[]", path)
        AppClient.apiStore.updateAvatar(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Any>(this@UserActivity) {
                    override fun onResult(model: Any?) {
                        Toast.makeText(this@UserActivity, "成功", Toast.LENGTH_SHORT).show()
                        // The local clipped file is shown at once, and then reloadCurrentUser
                        // fetches the server copy to update the stored user and the preview.
                        ImageLoader.displayCircleImage(this@UserActivity, path, iv_avatar)
                        reloadCurrentUser()
                    }
                })
    }

    internal inner class GrowthAdapter : AbstractRecyclerViewAdapter<GrowthBean, GrowthAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val contentView = LayoutInflater.from(this@UserActivity).inflate(R.layout.item_growth, parent, false)
            return ViewHolder(contentView)
        }

        internal inner class ViewHolder(itemView: View) : AbstractRecyclerViewHolder<GrowthBean>(itemView) {
            private val tvStatus: TextView = itemView.findViewById(R.id.tv_status)
            private val tvTime: TextView = itemView.findViewById(R.id.tv_time)
            private val tvPosition:TextView = itemView.findViewById(R.id.tv_position)
            private val viewTop:View = itemView.findViewById(R.id.view_top)
            private val viewBottom:View = itemView.findViewById(R.id.view_bottom)
            private val ivDot:View = itemView.findViewById(R.id.iv_dot)

            /**
             * Draws one row of the timeline. The dot's left margin is 12dp, and its top margin is
             * 5dp for the first row and 26dp for the others. The top connector is hidden on the
             * first row and the bottom connector on the last row. With three items, row 0 has no
             * top line and row 2 has no bottom line. A single item shows neither line.
             */
            override fun bindData(item: GrowthBean) {
                if (ivDot.layoutParams is ViewGroup.MarginLayoutParams){
                    val layoutParams = ivDot.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(Utils.dpToPx(this@UserActivity, 12f),
                            if (adapterPosition==0) Utils.dpToPx(this@UserActivity, 5f) else Utils.dpToPx(this@UserActivity, 26f),0,0)
                    ivDot.requestLayout()
                }
                viewTop.visibility = if (adapterPosition == 0) View.GONE else View.VISIBLE
                viewBottom.visibility = if (adapterPosition == itemCount-1) View.GONE else View.VISIBLE
                if (item.course.isNotEmpty()) {
                    // item.course must match a CourseEnum constant name exactly, because valueOf
                    // throws IllegalArgumentException for any other string. An empty course skips
                    // the status text.
                    ViewUtils.textView(tvStatus,CourseEnum.valueOf( item.course).typeString)
                }
                ViewUtils.textView(tvTime, TimeUtils.timeFormatData(item.createTime,TimeUtils.FORMAT_YMD))
                // Shows the row as "department / role".
                ViewUtils.textView(tvPosition,"${item.departmentName} / ${item.roleName}")
            }
        }
    }
}
