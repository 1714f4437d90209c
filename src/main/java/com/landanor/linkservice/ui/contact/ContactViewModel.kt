/*
 * Holds the state of a user-picking screen: the stored roster, the users shown on the current
 * page, the selection and the ids open for picking. Pages are filled from department member ids or
 * from a given user list. Each selection change writes a new list into selectUsers, and the
 * id-based and single-user toggles also re-post the current page so observers redraw it. Call init
 * first for mode and starting selection, and updateWholeUsers before any id lookup, since ids
 * resolve only against the stored roster.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.ui.contact.ContactActivity.Mode

class ContactViewModel : ViewModel() {

    private val wholeUsers = mutableListOf<User>()
    val currentPageUsers = MutableLiveData<List<User>>()
    val attachToNoneUserIds = mutableListOf<Int>()
    val attachToUnselectUsers = mutableListOf<User>()

    var mode: Mode = Mode.NONE
        private set

    val selectUsers = MutableLiveData<List<User>>()
    val availableUserIds = MutableLiveData<List<Int>>()

    /**
     * Ids with no roster match are dropped, and the result keeps roster order rather than the
     * order of ids.
     */
    private fun getUsersByIds(ids: List<Int>) = wholeUsers.filter {
        ids.contains(it.userId)
    }

    fun init(mode: Mode, initSelectUsers: List<User> = emptyList()) {
        this.mode = mode
        selectUsers.value = initSelectUsers
    }

    fun updateAvailableUserIds(userIds : List<Int>) {
        this.availableUserIds.value = userIds
    }

    /**
     * Members of each department are appended in turn, so a user listed in two departments appears
     * twice on the page.
     */
    fun updateCurrentPageUsersByDepartments(departments: List<Department>) =
        updateCurrentPageUsersByUsers(
            departments.run {
                arrayListOf<User>().apply {
                    this@run.forEach {
                        addAll(getUsersByIds(it.departmentMemberIds))
                    }
                }
            }
        )

    fun updateCurrentPageUsersByUsers(users: List<User>) {
        currentPageUsers.value = users
    }

    fun updateNoneUserIds(vararg ids: Int) {
        attachToNoneUserIds.clear()
        attachToNoneUserIds.addAll(ids.toList())
    }

    fun updateSelectUser(user: User, select: Boolean) {
        val selectUserList = selectUsers.value?.toMutableList() ?: mutableListOf()
        // In Single mode the list is emptied first, so selecting leaves just this user and
        // deselecting leaves none.
        if (mode == Mode.Single) selectUserList.clear()
        if (select) selectUserList.add(user)
        else selectUserList.remove(user)
        selectUsers.value = selectUserList
        // Re-posting the same page list makes observers refresh rows for the new selection.
        updateCurrentPageUsersByUsers(currentPageUsers.value ?: emptyList())
    }

    fun updateSelectUserByIds(select: Boolean, vararg userIds: Int) {
        // Building a set collapses equal users, so the result order follows set iteration.
        val selectUserSet = selectUsers.value?.toMutableSet() ?: mutableSetOf()
        val userSet = mutableSetOf<User>().apply {
            userIds.forEach {
                wholeUsers.find { user -> user.userId == it }?.let { user ->
                    add(user)
                }
            }
        }.toSet()
        if (select) selectUserSet.addAll(userSet)
        else selectUserSet.removeAll(userSet)
        selectUsers.value = selectUserSet.toList()
        updateCurrentPageUsersByUsers(currentPageUsers.value ?: emptyList())
    }

    fun updateSelectUsers(users: List<User>, select: Boolean) {
        val selectUserSet = selectUsers.value?.toMutableSet() ?: mutableSetOf()
        if (select) selectUserSet.addAll(users)
        else selectUserSet.removeAll(users)
        selectUsers.value = selectUserSet.toList()
    }

    fun updateUnselectUsers(unselectUsers: List<User>) {
        attachToUnselectUsers.clear()
        attachToUnselectUsers.addAll(unselectUsers)
        // Users that cannot be unselected are always kept in the selection
        val res = mutableSetOf<User>().apply {
            addAll(selectUsers.value ?: emptyList())
            addAll(unselectUsers)
        }.toList()
        selectUsers.value = res
    }

    fun updateWholeUsers(users: List<User>?) {
        wholeUsers.run {
            clear()
            addAll(users ?: emptyList())
        }
        // The roster becomes the available ids only when none were set, so an earlier
        // updateAvailableUserIds call is kept.
        if (availableUserIds.value == null) {
            availableUserIds.value = wholeUsers.map { it.userId }
        }
    }

}
