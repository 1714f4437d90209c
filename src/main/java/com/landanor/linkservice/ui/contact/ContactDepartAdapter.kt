/*
 * Feeds a RecyclerView with departments grouped under letter headers, for a single- or
 * multi-select contact picker. refresh stores the departments, and buildItems flattens them into
 * contacts, a list of header rows and department rows whose type field is also the view type used
 * by onCreateViewHolder and onBindViewHolder. Selection is held as user IDs in selectUsersIds, and
 * a department row shows checked when all its members are selected. Ticking a department first
 * passes hasPermission against availableIds and is then reported to departmentSelectListener; the
 * checkbox changes only when notifySelectUsers replaces the IDs and rebinds.
 */
package com.landanor.linkservice.ui.contact

import android.annotation.SuppressLint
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
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.utils.ToastUtils
import java.util.Locale

/**
 * Function: 部门与通讯录
 */
class ContactDepartAdapter(private val mode: ContactActivity.Mode,
                           initSelectUsers: List<User>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * User IDs currently chosen; department checkboxes are worked out from this set on every bind.
     */
    private var selectUsersIds: MutableSet<Int> = mutableSetOf()
    /**
     * User IDs the viewer may select; this list is read only when a checkbox row is clicked.
     */
    private var availableIds: MutableList<Int> = mutableListOf()

    private val departments = mutableListOf<Department>()
    /**
     * Flattened rows: a header Contact carries a letter, and a department Contact carries its
     * Department and an empty character.
     */
    private var contacts = mutableListOf<Contact>()
    /**
     * Header letters already emitted, in order; used to avoid repeating a header and by
     * getScrollPosition.
     */
    private var characters = mutableListOf<String>()

    private var itemClickListener: DepartmentFragment.OnFragmentInteractionListener? = null
    private var departmentSelectListener: ((Department, Boolean) -> Unit)? = null

    /**
     * Seeds the selection from the initial users; null leaves nothing preselected.
     */
    init {
        selectUsersIds.clear()
        initSelectUsers?.let {
            selectUsersIds.addAll(it.map { it.userId })
        }
    }

    /**
     * Emits a header the first time a letter is seen, then the department row. For py values abc,
     * adf and bx this gives [A, abc, adf, B, bx]. A header is never repeated, so each department
     * sits under its own letter only when the data is ordered by py. Each py needs at least one
     * character.
     */
    private fun buildItems() {
        contacts.clear()
        characters.clear()
        departments.forEach {
            val char = "${it.py[0]}".toUpperCase(Locale.ENGLISH)
            if (!characters.contains(char)) {
                characters.add(char)
                contacts.add(Contact(null, null, char, ItemType.ITEM_TYPE_CHARACTER.ordinal))
            }
            contacts.add(Contact(null, it, "", ItemType.ITEM_TYPE_CONTACT.ordinal))
        }
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun getItemViewType(position: Int): Int {
        return contacts[position].type
    }

    /**
     * Returns the row index of the letter's header. Department rows have an empty character, so
     * only the header can match. An unknown letter gives -1.
     */
    fun getScrollPosition(character: String): Int {
        if (characters.contains(character)) {
            return contacts.indexOfFirst { it.character == character }
        }
        return -1
    }

    /**
     * No rebind is needed, because availableIds is read only at click time.
     */
    fun notifyAvailableUserIds(userIds: List<Int>) {
        availableIds.clear()
        availableIds.addAll(userIds)
    }

    /**
     * Replaces the whole selection and rebinds, so every department checkbox is recomputed.
     */
    fun notifySelectUsers(users: List<User>) {
        selectUsersIds.clear()
        users.forEach {
            selectUsersIds.add(it.userId)
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CharacterHolder) {
            holder.bindData(contacts[position].character)
        } else if (holder is ViewHolder) {
            contacts[position].department?.let {
                holder.bindData(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ItemType ordinal returned by getItemViewType.
        return if (viewType == ItemType.ITEM_TYPE_CHARACTER.ordinal) {
            CharacterHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact_header, parent, false))
        } else {
            ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_contact, parent, false))
        }
    }

    fun refresh(data: List<Department>) {
        departments.clear()
        departments.addAll(data)
        buildItems()
        this.notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: DepartmentFragment.OnFragmentInteractionListener?) {
        itemClickListener = listener
    }

    fun setOnDepartmentSelectListener(listener: (Department, Boolean) -> Unit) {
        departmentSelectListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkLayout: RelativeLayout = itemView.findViewById(R.id.rl_check)
        private val checkBox: CheckBox = itemView.findViewById(R.id.cb_select)
        private val icon: ImageView = itemView.findViewById(R.id.iv_icon)
        private val nameText: TextView = itemView.findViewById(R.id.tv_name)
        private val descriptionText: TextView = itemView.findViewById(R.id.tv_description)
        private val phoneIcon: ImageView = itemView.findViewById(R.id.iv_phone)

        private val isMultiMode: Boolean
            get() = mode == ContactActivity.Mode.Multi

        /**
         * Passes only when every member ID is available, so a department with no members passes.
         * Otherwise it shows a toast and refuses.
         */
        private fun hasPermission(department: Department): Boolean {
            return if (availableIds.containsAll(department.departmentMemberIds)) {
                true
            } else {
                ToastUtils.showShort(itemView.context, "暂无关注权限")
                false
            }
        }

        @SuppressLint("SetTextI18n")
        fun bindData(department: Department) {
            phoneIcon.visibility = View.GONE
            if (isMultiMode) {
                checkBox.visibility = View.VISIBLE
                // The non-empty check is needed because containsAll of an empty list is true. With
                // members [1,2], a selection of {1,2,5} shows checked and {1} does not.
                checkBox.isChecked = department.departmentMemberIds.isNotEmpty()
                        && selectUsersIds.containsAll(department.departmentMemberIds)
            } else {
                checkBox.visibility = View.GONE
            }
            icon.setImageResource(R.drawable.organization)
            nameText.text = department.departmentName
            descriptionText.text = "${department.departmentMemberIds.size}人"
            // Listeners are set again on every bind, so a recycled holder reports the department
            // it now shows.
            itemView.setOnClickListener {
                itemClickListener?.onItemDepartmentClick(department)
            }
            // Reports the wanted new state, the opposite of the current box; selectUsersIds is not
            // changed here.
            checkLayout.setOnClickListener {
                if (hasPermission(department)) {
                    departmentSelectListener?.invoke(department, !checkBox.isChecked)
                }
            }
        }
    }

    inner class CharacterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val characterText: TextView = itemView.findViewById(R.id.tv_character)

        fun bindData(item: String) {
            characterText.text = item
        }
    }

    /**
     * Ordinals serve as the view type values, so this order fixes them at 0 and 1.
     */
    enum class ItemType {
        ITEM_TYPE_CHARACTER,
        ITEM_TYPE_CONTACT
    }
}
