/*
 * Event carrying record ids, a list position and a comment count, each defaulting to -1 when
 * omitted.
 */
package com.landanor.linkservice.rxbus.event

class ReplyEvent(var journalId: Int=-1, var taskId: Int=-1,
                 var loanId: Int=-1, var reimburseId: Int=-1,
                 var fieldworkId: Int=-1, var leaveId: Int=-1,
                 var applyId: Int = -1,var position:Int=-1,var commentNum:Int=-1) {
}
