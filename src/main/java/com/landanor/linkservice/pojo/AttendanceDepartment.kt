/*
 * Models a tree of attendance entries, each holding an id, name, type string and child nodes;
 * nodes of the private dump type show "全部" as their name instead of objectName.
 */
package com.landanor.linkservice.pojo

/**
 * AttendanceDepartment
 *
 */

data class AttendanceDepartment(
		val objectId: Int = 0,
		val objectName: String = "",
		val resultType: String = "",
		val childrenMembers: List<AttendanceDepartment> = listOf()
){

	fun isDepartment() = "DEPARTMENT" == resultType

	fun isDump() = DUMP_DEPARTMENT == resultType

	fun name() = when(resultType){
		DUMP_DEPARTMENT -> "全部"
		else -> objectName
	}

	companion object{
		private const val DUMP_DEPARTMENT = "DUMP_DEPARTMENT"

		/**
		 * Sets resultType to the dump marker, so isDump() returns true, isDepartment() returns
		 * false and name() ignores the given objectName.
		 */
		fun dumpDepartment(objectId: Int, objectName: String, childrenMembers: List<AttendanceDepartment> = listOf())
				= AttendanceDepartment(objectId, objectName, DUMP_DEPARTMENT, childrenMembers)
	}
}
