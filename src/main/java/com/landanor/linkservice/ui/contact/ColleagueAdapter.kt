/*
 * Turns a user list into a flat list of Contact rows for a RecyclerView. refresh inserts a header
 * row whenever the upper-cased first letter of firstSpell changes. getItemViewType uses each row's
 * type to choose the header layout or the person layout. Selection state lives in three
 * collections that the owner sets through notifySelectUsers, setUnselectUsers and
 * notifyAvailableUserIds, and bindData reads them on every bind. Picker taps only reach the
 * listener; the collections change only through those three calls.
 */
package com.landanor.linkservice.ui.contact

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Contact
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.ui.mine.UserActivity
import com.landanor.linkservice.utils.ToastUtils
import com.landanor.linkservice.utils.glide.ImageLoader
import java.util.Locale

/**
 * Function: 同事通讯录。Colleagues in the given order under a header for each new first letter.
 * In the picker modes a row toggles its selection; otherwise it opens the colleague's page and the
 * phone icon dials the colleague.
 */
class ColleagueAdapter(private val mode: ContactActivity.Mode,
                       initSelectUsers: List<User>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ids shown as checked; filled from the constructor's list and replaced whole by
     * notifySelectUsers.
     */
    private val selectUsersIds: MutableSet<Int> = mutableSetOf()
    /**
     * Ids the current user may pick; null until the owner reports them, when every pick passes.
     */
    private var availableIds: MutableList<Int>? = null
    /**
     * Users kept selected whatever is tapped.
     */
    private val unselectUserIds: MutableSet<Int> = mutableSetOf()
    private val contacts = mutableListOf<Contact>()
    private var colleagueSelectListener: ((User, Boolean) -> Unit)? = null

    init {
        // A null list leaves nothing selected.
        initSelectUsers?.let { users -> selectUsersIds.addAll(users.map { it.userId }) }
    }

    fun refresh(users: List<User>) {
        contacts.clear()
        // A header is added only when the letter changes, so users must already be grouped by
        // letter. Unsorted input such as A, B, A gives two A headers, and getScrollPosition finds
        // only the first of them.
        var lastCharacter = ""
        users.forEach {
            // take(1) on an empty firstSpell gives "", which matches the starting lastCharacter,
            // so a first user with no spelling gets no header.
            val character = it.firstSpell.take(1).toUpperCase(Locale.ENGLISH)
            if (character != lastCharacter) {
                lastCharacter = character
                // Header rows hold the letter and no user, while person rows hold an empty
                // character, so a letter search in getScrollPosition only hits headers.
                contacts.add(Contact(null, null, character, ContactDepartAdapter.ItemType.ITEM_TYPE_CHARACTER.ordinal))
            }
            contacts.add(Contact(it, null, "", ContactDepartAdapter.ItemType.ITEM_TYPE_CONTACT.ordinal))
        }
        notifyDataSetChanged()
    }

    /**
     * The adapter position of the letter's header, or -1 when no colleague starts with it.
     */
    fun getScrollPosition(character: String): Int = contacts.indexOfFirst { it.character == character }

    fun notifyAvailableUserIds(userIds: List<Int>) {
        // Copies the list, so later changes to the caller's list have no effect. After this call,
        // any id not in the copy is refused with a toast in picker mode.
        availableIds = userIds.toMutableList()
    }

    fun notifySelectUsers(users: List<User>) {
        selectUsersIds.clear()
        users.forEach { selectUsersIds.add(it.userId) }
        // Rebinds all rows so every checkbox shows the new set.
        notifyDataSetChanged()
    }

    fun setUnselectUsers(users: List<User>) {
        unselectUserIds.clear()
        users.forEach { unselectUserIds.add(it.userId) }
        notifyDataSetChanged()
    }

    fun setOnColleagueSelectListener(listener: (User, Boolean) -> Unit) {
        colleagueSelectListener = listener
    }

    override fun getItemCount(): Int = contacts.size

    override fun getItemViewType(position: Int): Int = contacts[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the header ordinal gets the person layout.
        return if (viewType == ContactDepartAdapter.ItemType.ITEM_TYPE_CHARACTER.ordinal) {
            CharacterHolder(inflater.inflate(R.layout.item_contact_header, parent, false))
        } else {
            ViewHolder(inflater.inflate(R.layout.item_contact, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val contact = contacts[position]
        if (holder is CharacterHolder) {
            holder.characterText.text = contact.character
        } else if (holder is ViewHolder) {
            contact.user?.let { holder.bindData(it) }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkLayout: RelativeLayout = itemView.findViewById(R.id.rl_check)
        /**
         * The box cannot be toggled by touching it; its check comes only from bindData.
         */
        private val checkBox: CheckBox = itemView.findViewById<CheckBox>(R.id.cb_select).apply { isClickable = false }
        private val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        private val descriptionText: TextView = itemView.findViewById(R.id.tv_description)
        private val phoneIcon: ImageView = itemView.findViewById(R.id.iv_phone)

        fun bindData(user: User) {
            val picking = mode != ContactActivity.Mode.NONE
            checkBox.visibility = if (picking) View.VISIBLE else View.GONE
            // Fixed users show as checked and disabled, whether or not they are in selectUsersIds.
            checkBox.isChecked = user.userId in selectUsersIds || user.userId in unselectUserIds
            checkBox.isEnabled = user.userId !in unselectUserIds
            // The dial icon shows only outside picker mode and only when username is non-empty,
            // since username is dialled as the phone number.
            phoneIcon.visibility = if (picking || user.username.isEmpty()) View.GONE else View.VISIBLE
            ImageLoader.displayCircleImage(itemView.context, user.fullAvatar, icon)
            nameText.text = user.name
            descriptionText.text = user.position
            // Listeners are set again on every bind because holders are reused for different
            // users.
            phoneIcon.setOnClickListener {
                it.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${user.username}")))
            }
            val rowClick = View.OnClickListener {
                // Order matters. A fixed user is ignored before the permission check, so it never
                // shows the toast. While availableIds is null the check passes, because null ==
                // false is false.
                when {
                    !picking -> UserActivity.start(it.context, user.userId)
                    user.userId in unselectUserIds -> Unit
                    availableIds?.contains(user.userId) == false -> ToastUtils.showShort(it.context, "暂无关注权限")
                    // Sends the requested state; the box follows once the owner reports the new
                    // selection.
                    else -> colleagueSelectListener?.invoke(user, !checkBox.isChecked)
                }
            }
            // The check area and the whole row share the same handler.
            checkLayout.setOnClickListener(rowClick)
            itemView.setOnClickListener(rowClick)
        }
    }

    inner class CharacterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val characterText: TextView = itemView.findViewById(R.id.tv_character)
    }
}
