package com.landanor.linkservice.rxbus.event

/**
 * 关闭绩效管理界面
 */
class SalaryCloseEvent
