/*
 * Holds the department list most recently requested from ContactRepo, plus a separate
 * pageDepartments list that the screen displays. The string filter reads the requested list's
 * current value. Before getDepartments runs, or before a value arrives, filtering publishes an
 * empty list.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.landanor.linkservice.pojo.Department

class DepartmentViewModel : ViewModel() {

    private var departments: LiveData<List<Department>>? = null
    val pageDepartments = MutableLiveData<List<Department>>()

    fun getDepartments(departmentId: Int): LiveData<List<Department>> {
        this.departments = ContactRepo.queryDepartments(departmentId)
        return this.departments!!
    }

    fun updatePageDepartments(searchKey: String) {
        val filterDepartments = mutableListOf<Department>()
        departments?.value?.forEach {
            if (it.departmentName.contains(searchKey)) {
                filterDepartments.add(it)
            }
        }
        pageDepartments.value = filterDepartments
    }

    /**
     * Publishes the given list unfiltered.
     */
    fun updatePageDepartments(departments: List<Department>) {
        pageDepartments.value = departments
    }

}
