/*
 * Holds the KPI achievement under assessment as LiveData, together with a plain self-assessment
 * flag that starts as true. achievementId and userId read through the current value and fall back
 * to 0 when the achievement or a nested field is null.
 */
package com.landanor.linkservice.ui.kpi.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.landanor.linkservice.pojo.KpiAchievement

class AssessmentViewModel : ViewModel() {
    /**
     * This is a plain field rather than LiveData, so changing it notifies no observers.
     */
    private var selfAssessFlag = true
    val achievement: MutableLiveData<KpiAchievement> = MutableLiveData()

    val achievementId: Int
        get() {
            return (achievement.value)?.achievementUser?.achievementSettingId ?: 0
        }

    val userId: Int
        get() {
            return (achievement.value)?.userModel?.userId ?: 0
        }


    fun updateSelfAssess(selfAssess: Boolean) : Unit {
        selfAssessFlag = selfAssess
    }

    fun selfAssess(): Boolean {
        return selfAssessFlag
    }

    fun updateAchievement(achievement: KpiAchievement) {
        this.achievement.value = achievement
    }

}
