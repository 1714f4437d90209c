package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class KpiAchievement(
    val achievementUser: AchievementUser = AchievementUser(),
    val userModel: User = User(),
    val mainItems: List<MainItem> = listOf(),
    val personSummary: PersonSummary = PersonSummary(),
    val workScoreModel: WorkScoreModel = WorkScoreModel()
):Parcelable
