/*
 * Event carrying record ids of several kinds, each defaulting to -1 when not passed.
 */
package com.landanor.linkservice.rxbus.event

class WorkRefreshEvent(var journalId: Int=-1, var taskId: Int=-1,
                       var loanId: Int=-1, var reimburseId: Int=-1,
                       var fieldworkId: Int=-1, var leaveId: Int=-1,
                       var applyId: Int = -1) {
}
