/*
 * Maps approval states to a label and color resource; APPROVING and WAIT share both, and only
 * REFUSED uses another color.
 */
package com.landanor.linkservice.pojo.work

import com.landanor.linkservice.R

/**
 * approveOrder 1：代表第一审批人，2：第二审批人
approveStatus ： -1：审批中、0：待审批、1：同意、2：不同意
 */
enum class ApproveEnum(val status: String, val color: Int) {
    APPROVING("待审批", R.color.colorPrimary),
    WAIT("待审批", R.color.colorPrimary),
    PASS("同意", R.color.colorPrimary),
    REFUSED("不同意", R.color.colorff5151)
}
