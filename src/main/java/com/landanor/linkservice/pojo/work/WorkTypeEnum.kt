/*
 * Work categories, each tied to a display string, plus a reverse lookup that maps such a string
 * back to the constant's name.
 */
package com.landanor.linkservice.pojo.work

/**
 * 工作类型
 */
enum class WorkTypeEnum(val typeString:String){
    apply("申请"),
    leave("请假"),
    diary("日志"),
    loan("借款"),
    reimburse("报销"),
    task("任务"),
    fieldwork("外勤"),
    work("全部");
    companion object{
        /**
         * Compares the input against each typeString in declaration order and returns the first
         * match's enum name; for example, passing leave.typeString returns "leave".
         */
        fun getKey(reasonString:String):String{
            return when {
                reasonString == apply.typeString -> {
                    apply.name
                }
                reasonString == leave.typeString -> {
                    leave.name
                }
                reasonString == diary.typeString -> {
                    diary.name
                }
                reasonString == loan.typeString -> {
                    loan.name
                }
                reasonString == reimburse.typeString -> {
                    reimburse.name
                }
                reasonString == task.typeString -> {
                    task.name
                }
                reasonString == fieldwork.typeString -> {
                    fieldwork.name
                }
                reasonString == work.typeString -> {
                    work.name
                }else -> {
                    work.name
                }
            }
        }
    }
}
