/*
 * Holds the selected attendance department as LiveData, shared by every component using this
 * ViewModel.
 */
package com.landanor.linkservice.ui.attendance

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.landanor.linkservice.pojo.AttendanceDepartment

class AttendanceStatisticsViewModel : ViewModel() {
    val department: MutableLiveData<AttendanceDepartment> = MutableLiveData()
}
