/*
 * Runs a contact picker screen that reads its options from the intent extras written by Builder,
 * hands them to a ContactViewModel, and shows either a department view or a colleague list in one
 * container. Tapping a department with sub-departments opens a nested DepartmentFragment, and any
 * other department opens a ColleagueFragment; both go on the back stack. When a mode is set, the
 * confirm button returns the selected users under "EXTRA_USERS", which parseUsers reads back.
 * initViewModel must run first in onCreate, because the later setup steps read the lateinit
 * contactViewModel.
 */
package com.landanor.linkservice.ui.contact

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.base.KtBaseFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_contact.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.startActivityForResult

/**
 * Implementing the listener lets DepartmentFragment clicks reach onItemDepartmentClick.
 */
class ContactActivity : KtBaseActivity(), DepartmentFragment.OnFragmentInteractionListener {

    /**
     * NONE is the fallback when no "mode" extra is given, and it hides the bottom confirm bar.
     */
    enum class Mode {
        Single, Multi, NONE
    }

    /**
     * These three flags stay false unless the matching Builder method added a true extra.
     */
    private var showDepartment = false
    private var attachToAttention = false
    private var enableSelectAll = false
    private lateinit var contactViewModel: ContactViewModel
    /**
     * Mirrors the select-all menu state: onSelectAllAction flips it, and the page-users observer
     * recomputes it.
     */
    private var allSelected = false

    /** Collects the intent extras and launches [ContactActivity] from an activity or a fragment. */
    class Builder {
        private var activity: Activity? = null
        private var fragment: Fragment? = null
        /**
         * Each key here must match the name that onCreate or initViewModel reads.
         */
        private val extras = arrayListOf<Pair<String, Any>>()

        constructor(activity: Activity) {
            this.activity = activity
        }

        constructor(fragment: Fragment) {
            this.fragment = fragment
        }

        fun attachToAttention(): Builder {
            extras.add(Pair("attachToAttention", true))
            return this
        }

        /**
         * Stored as an IntArray, which initViewModel reads with getIntArrayExtra.
         */
        fun attachToNoneUsers(vararg ids: Int): Builder {
            extras.add(Pair("attachToNoneUsers", ids))
            return this
        }

        fun attachToUnselectUsers(users: List<User>): Builder {
            extras.add(Pair("unselectUsers", users))
            return this
        }

        fun enableSelectAll(): Builder {
            extras.add(Pair("enableSelectAll", true))
            return this
        }

        fun mode(mode: Mode): Builder {
            extras.add(Pair("mode", mode))
            return this
        }

        fun selectUsers(users: List<User>): Builder {
            extras.add(Pair("selectUsers", users))
            return this
        }

        fun showDepartment(): Builder {
            extras.add(Pair("showDepartment", true))
            return this
        }

        /**
         * Each constructor sets only one of fragment and activity, so only one launch runs.
         */
        fun start() {
            fragment?.apply {
                activity?.startActivity<ContactActivity>(*extras.toTypedArray())
            }
            activity?.apply {
                startActivity<ContactActivity>(*extras.toTypedArray())
            }

        }

        /**
         * For a fragment, this uses the fragment's own startActivityForResult extension, so the
         * result goes back to that fragment.
         */
        fun startForResult(requestCode: Int) {
            fragment?.apply {
                startActivityForResult<ContactActivity>(requestCode, *extras.toTypedArray())
            }
            activity?.apply {
                startActivityForResult<ContactActivity>(requestCode, *extras.toTypedArray())
            }
        }
    }

    companion object {
        const val REQUEST_CODE_CHANGE_APPROVAL = 1101

        /**
         * Returns an empty list when data is null or carries no "EXTRA_USERS" extra.
         */
        fun parseUsers(data: Intent?): List<User> {
            return data?.getParcelableArrayListExtra<User>("EXTRA_USERS") ?: emptyList()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)

        showDepartment = intent.getBooleanExtra("showDepartment", false)
        attachToAttention = intent.getBooleanExtra("attachToAttention", false)
        enableSelectAll = intent.getBooleanExtra("enableSelectAll", false)

        // The select-all observer and the bottom bar both use contactViewModel, so the view model
        // must be set up before them.
        initViewModel()
        observeSelectAllState()
        setupBottomBar()
        showContentFragment()

        // Attention user ids are fetched only when the Builder requested attachToAttention.
        if (attachToAttention) {
            loadAttentionUserIds()
        }
    }

    override fun onItemDepartmentClick(department: Department) {

        // Both fragment types receive the clicked department's id under "DEPARTMENT_PARENT_ID".
        val fragment: KtBaseFragment = if (department.childrenDepartment) {
            val df = DepartmentFragment()
            val data = Bundle()
            data.putInt("DEPARTMENT_PARENT_ID", department.departmentId)
            df.arguments = data
            df
        } else {
            val cf = ColleagueFragment()
            val data = Bundle()
            data.putInt("DEPARTMENT_PARENT_ID", department.departmentId)
            cf.arguments = data
            cf
        }

        // Adding the transaction to the back stack makes the Back button return to the previous
        // department level.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fl_contact_container, fragment, "department_hold")
            .addToBackStack(null)
            .commit()
    }

    private fun initViewModel() {
        // A missing extra gives null, which falls back to Mode.NONE.
        val mode = intent.getSerializableExtra("mode") as Mode? ?: Mode.NONE
        val selectUsers = intent.getParcelableArrayListExtra<User>("selectUsers") ?: listOf()
        val unselectUsers = intent.getParcelableArrayListExtra<User>("unselectUsers")
            ?: listOf()
        val attachToNoneUsers = intent.getIntArrayExtra("attachToNoneUsers") ?: intArrayOf()

        contactViewModel = ViewModelProviders.of(this).get(ContactViewModel::class.java)
        // init runs before the update calls, so the view model holds the mode and initial
        // selection before the none and unselect lists are applied.
        contactViewModel.init(mode, selectUsers)
        contactViewModel.updateNoneUserIds(*attachToNoneUsers)
        contactViewModel.updateUnselectUsers(unselectUsers)
        contactViewModel.selectUsers.observe(this, Observer {
            // A null selection list shows a count of 0.
            val selectCount = it?.size ?: 0
            tv_chosen.text =
                String.format(resources.getString(R.string.str_selected_colleague), selectCount)
        })
    }

    private fun updateSelectAllMenu(selectedAll: Boolean) {
        // Only the menu text changes with the state; the click action is always onSelectAllAction.
        tb_contact.setMenuWithText(
            menu = if (selectedAll) "取消全选" else "全选",
            listener = onSelectAllAction
        )
    }

    private fun loadAttentionUserIds() {
        // The request runs on the io scheduler and delivers results on the main thread, and a null
        // model is ignored.
        AppClient.apiStore.attentionAvailableList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SilenceApiCallback<List<Int>>(this) {
                override fun onResult(model: List<Int>?) {
                    model?.let {
                        contactViewModel.updateAvailableUserIds(it)
                    }
                }
            })
    }

    private fun showContentFragment() {
        // This root fragment is not added to the back stack, so pressing Back here leaves the
        // activity.
        val fragment: Fragment = if (showDepartment) ContactHoldFragment() else ColleagueFragment()

        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_contact_container, fragment, "contact_hold")
            .commit()
    }

    private fun observeSelectAllState() {
        tb_contact.setTitle(R.string.str_contact)

        // Example: page users [a, b] with selection [a, b, c] gives true, while an empty page
        // always gives false.
        if (enableSelectAll) {
            // The menu shows "deselect all" only when every user of the current page is selected
            contactViewModel.currentPageUsers.observe(this, Observer { data ->
                allSelected = data != null
                    && contactViewModel.selectUsers.value != null
                    && data.isNotEmpty()
                    && contactViewModel.selectUsers.value!!.containsAll(data)

                updateSelectAllMenu(allSelected)
            })
        }
    }

    private fun setupBottomBar() {
        // The confirm bar is shown for Single and Multi and hidden for NONE.
        rl_bottom.visibility =
            if (contactViewModel.mode != Mode.NONE) View.VISIBLE else View.GONE

        tv_enter.setOnClickListener {
            // The selection is copied into an ArrayList to build the result extra, and a null
            // selection gives an empty list.
            val data = Intent().putExtra("EXTRA_USERS", ArrayList(contactViewModel.selectUsers.value
                ?: listOf()))
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * The flag is flipped before the call. Going from false to true passes every current-page user
     * with true, and a null page passes an empty list.
     */
    private val onSelectAllAction: (View) -> Unit = {
        allSelected = !allSelected
        updateSelectAllMenu(allSelected)
        contactViewModel.updateSelectUsers(contactViewModel.currentPageUsers.value ?: listOf(), allSelected)
    }
}
