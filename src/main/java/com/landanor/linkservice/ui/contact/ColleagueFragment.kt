/*
 * Shows one department's colleagues, or the whole contact list, sorted, with a letter index bar,
 * search and selection. onCreate asks ColleagueViewModel for users by department id. When they
 * load, a whole-list load (id -1) is also stored in the activity-shared ContactViewModel, and the
 * users become the page users. The page-users observer drops attachToNoneUserIds, sorts, refreshes
 * the adapter and index bar, and reports the page to ContactViewModel. Selection changes travel
 * both ways between the adapter and ContactViewModel, and the adapter is built in onCreate before
 * onViewCreated attaches it to the RecyclerView.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.ui.base.KtBaseFragment
import kotlinx.android.synthetic.main.fragment_contact.*
import java.util.Collections

/**
 * 通讯录：同事界面
 *1.获取通讯录的人
 *2.展示
 *3.拼音排序
 *4.右侧字母索引
 *5.输入搜索
 */
class ColleagueFragment : KtBaseFragment() {
    
    /**
     * -1 means no department argument: the whole contact list is queried, and the result also
     * replaces the shared whole-user list.
     */
    private var departmentParentId = -1
    private var adapter: ColleagueAdapter? = null
    private lateinit var contactViewModel: ContactViewModel
    private lateinit var colleagueViewModel: ColleagueViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            departmentParentId = it.getInt("DEPARTMENT_PARENT_ID", -1)
        }
        // Activity-scoped, so selection state is shared with the activity's other fragments; it
        // needs the fragment to be attached when onCreate runs.
        contactViewModel = ViewModelProviders.of(activity!!).get(ContactViewModel::class.java)
        colleagueViewModel = ViewModelProviders.of(this).get(ColleagueViewModel::class.java)

        // Built from the mode and selection as they stand now; later selection changes reach it
        // through the observer below.
        adapter =
            ColleagueAdapter(contactViewModel.mode, contactViewModel.selectUsers.value)

        // 获取通讯录数据
        showProgressDialog()
        // The view model keeps this LiveData, so a search filters its latest value rather than the
        // list shown on screen.
        val usersLiveData = colleagueViewModel.getUsers(departmentParentId)
        // The progress dialog is closed on the first emission, and a null list is treated as
        // empty.
        usersLiveData.observe(this, Observer { users ->
            dismissProgressDialog()
            if (departmentParentId == -1) {
                // 更新全量数据
                contactViewModel.updateWholeUsers(users)
            }
            // 展示数据
            colleagueViewModel.updatePageUsers(users ?: emptyList())
        })

        // Full loads and search results both reach the screen only through this page list.
        colleagueViewModel.getPageUsers().observe(this, Observer {
            refreshUsers(it ?: emptyList())
            // 更新对应的数据，当前页的用户
            contactViewModel.updateCurrentPageUsersByUsers(it ?: emptyList())
        })

        contactViewModel.selectUsers.observe(this, Observer {
            adapter?.notifySelectUsers(it ?: emptyList())
        })

        contactViewModel.availableUserIds.observe(this, Observer {
            adapter?.notifyAvailableUserIds(it ?: emptyList())
        })
    }

    fun getTheViewModel(): ColleagueViewModel {
        return colleagueViewModel
    }

    private fun refreshUsers(users: List<User>) {
        // filter returns a new list, so sorting it leaves the view model's page list unchanged.
        val newUsers = users.filter {
            // 去除 AttachToNoneUserIds 中的用户
            it.userId !in contactViewModel.attachToNoneUserIds
        }
        //根据拼音排序
        Collections.sort(newUsers, ComparatorUserPy())
        adapter?.refresh(newUsers)
        updateAlphabetIndex(newUsers)
    }

    /**
     * Collects the uppercase first letter of each firstSpell and adds a letter only when it
     * differs from the last one added. It therefore expects users already grouped by that letter:
     * "li", "liu", "wang" gives L, W. The bar height is textSize times the letter count, here 2 ×
     * textSize. With no users the loop never runs, but the bar is still made visible.
     */
    private fun updateAlphabetIndex(downSortUsers: List<User>) {
        asb_index.setTextView(pb_letter_notice)
        val alphabetLists = ArrayList<String>()
        for (i in downSortUsers.indices) {
            if (alphabetLists.isNotEmpty()) {
                val lastLetter = alphabetLists[alphabetLists.size - 1]
                val currentLetter = downSortUsers[i].firstSpell.substring(0, 1).toUpperCase()
                if (lastLetter != currentLetter) {
                    alphabetLists.add(downSortUsers[i].firstSpell.substring(0, 1).toUpperCase())
                }
            } else {
                alphabetLists.add(downSortUsers[i].firstSpell.substring(0, 1).toUpperCase())
            }
            // The list and the height are set again on each pass, so what remains is the state
            // after the last user.
            asb_index.setAlphabetList(alphabetLists)
            val alphabetialLayoutParams = asb_index.layoutParams as FrameLayout.LayoutParams
            alphabetialLayoutParams.height = asb_index.textSize * alphabetLists.size
            asb_index.layoutParams = alphabetialLayoutParams
            asb_index.invalidate()
        }
        asb_index.visibility = View.VISIBLE
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 初始化视图 并设置搜索监听
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        et_search.setHint(R.string.str_hint_name_tel)
        et_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every keystroke filters the whole loaded list again, not the previous result.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                colleagueViewModel.updatePageUsers(s.toString())
            }

        })
        setupRecyclerView()
    }

    /**
     * recyclerView的相关设置
     */
    private fun setupRecyclerView() {
        // The adapter is created in onCreate, so it is present here. A touch on a letter scrolls
        // the position for that letter to the top of the list (offset 0).
        adapter?.let { adapter ->
            adapter.setUnselectUsers(contactViewModel.attachToUnselectUsers)
            // A selection goes to the shared view model, and its selectUsers observer then pushes
            // the updated list back into the adapter.
            adapter.setOnColleagueSelectListener { user, select ->
                contactViewModel.updateSelectUser(user, select)
            }
            val linearLayoutManager = LinearLayoutManager(context)
            rv_contact.layoutManager = linearLayoutManager
            rv_contact.adapter = adapter
            asb_index.setOnTouchBarListener { letter ->
                linearLayoutManager.scrollToPositionWithOffset(
                    adapter.getScrollPosition(
                        letter
                    ), 0
                )
            }
        }
    }

}
