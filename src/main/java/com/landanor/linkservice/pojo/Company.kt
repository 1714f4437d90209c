/*
 * Mutable company record with defaults on every field, so an empty instance can be created and
 * filled in later.
 */
package com.landanor.linkservice.pojo

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Only showPhoneNumber defaults to true; every other Boolean starts false.
 */
@Parcelize
data class Company(
    var companyId: Int = 0,
    var companyName: String = "",
    var accountBindingPhone: Boolean = false,
    var businessLicenses: List<String> = listOf(),
    var closeAddressBook: Boolean = false,
    var companyAlias: String = "",
    var inited: Boolean = false,
    var setCompanyAliased: Boolean = false,
    var shieldFunctionalDepartment: Boolean = false,
    var showPhoneNumber: Boolean = true
) : Parcelable
