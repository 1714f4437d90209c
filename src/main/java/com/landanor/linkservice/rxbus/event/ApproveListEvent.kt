/*
 * Event that carries a replaceable list of User values.
 */
package com.landanor.linkservice.rxbus.event

import com.landanor.linkservice.pojo.User

class ApproveListEvent(var approveList:List<User>) {
}
