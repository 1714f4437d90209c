package com.landanor.linkservice.rxbus.event

/**
 * 关注/取消关注
 */
class AttentionEvent(var attention: Boolean=false,var userId:Int=0)
