/*
 * Orders users by py alphabetically, ignoring case.
 */
package com.landanor.linkservice.ui.contact

import com.landanor.linkservice.pojo.User

class ComparatorUserPy: Comparator<User> {
    override fun compare(o1: User, o2: User): Int {
        return o1.py.compareTo(o2.py, true)
    }
}
