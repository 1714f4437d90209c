/*
 * Keeps the contact LiveData from the repository and a separate page list that the screen
 * observes. getUsers must run first, because both search and display depend on the LiveData it
 * stores. The list overload replaces the page with a full load, and the string overload replaces
 * it with matches from the latest loaded value.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.text.TextUtils
import com.landanor.linkservice.pojo.User

class ColleagueViewModel : ViewModel() {
    private var users: LiveData<List<User>>? = null
    private val pageUsers: MutableLiveData<List<User>> = MutableLiveData()

    fun getPageUsers(): MutableLiveData<List<User>> {
        return pageUsers
    }

    fun getUsers(departmentId: Int): LiveData<List<User>> {
        users = if (departmentId == -1) ContactRepo.queryContact() else
            ContactRepo.queryContactByDepartmentId(departmentId)
        return users!!
    }

    /**
     * 输入搜索
     */
    fun updatePageUsers(searchKey: String) {
        val usersValue = ArrayList<User>()
        // If no load has been requested or none has finished yet, the page becomes empty.
        users?.value?.forEach {
            // A digits-only key such as "138" matches username substrings, and other keys match
            // name substrings. An empty key matches everyone.
            if (TextUtils.isDigitsOnly(searchKey)) {
                // 纯数字时按用户名搜索
                if (it.username.contains(searchKey)) {
                    usersValue.add(it)
                }
            } else {
                if (it.name.contains(searchKey)) {
                    usersValue.add(it)
                }
            }
        }
        pageUsers.value = usersValue
    }

    /**
     * 刷新数据
     */
    fun updatePageUsers(users: List<User>) {
        pageUsers.value = users
    }

}
