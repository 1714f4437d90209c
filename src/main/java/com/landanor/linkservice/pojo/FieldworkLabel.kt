package com.landanor.linkservice.pojo

import com.bigkoo.pickerview.model.IPickerViewData
import org.litepal.crud.DataSupport
import java.io.Serializable

data class FieldworkLabel(
    val companyId: Int = 0,
    val createBy: Int = 0,
    var labelDetails: List<LabelDetail> = listOf(),
    val labelId: Int = 0,
    val labelName: String = "",
    val labelSourceType: String = "",
    val note: String = "",
    val labelType:String="",
    val sortOrder: Int = 0,
    val upadteBy: Int = 0,
    val updateTime: Long = 0
) : DataSupport(), IPickerViewData, Serializable {

    override fun getPickerViewText(): String {
        return this.labelName
    }
}
