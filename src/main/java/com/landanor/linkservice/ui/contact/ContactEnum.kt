/*
 * Holds one string constant, DEPARTMENT_PARENT_ID, in the interface's companion object.
 */
package com.landanor.linkservice.ui.contact

interface ContactEnum {
    companion object {
        const val DEPARTMENT_PARENT_ID = "DEPARTMENT_PARENT_ID"
    }
}
