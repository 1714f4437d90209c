/*
 * Holds one label detail as a LitePal database row that is also Java Serializable.
 */
package com.landanor.linkservice.pojo

import java.io.Serializable

import org.litepal.crud.DataSupport

/**
 * All parameters have defaults, so a no-argument constructor exists; updateTime stays null unless
 * given.
 */
data class LabelDetail(
        val discoveryVisible: Boolean = false,
        val labelDetailId: Int = 0,
        val labelDetailName: String = "",
        val labelId: Int = 0,
        val labelKey: String = "",
        val labelDetailContent: String = "",
        val note: String = "",
        val operateVisible: Boolean = false,
        val updateTime: Long? = null
) : DataSupport(), Serializable
