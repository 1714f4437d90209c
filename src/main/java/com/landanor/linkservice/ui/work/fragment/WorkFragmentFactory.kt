/*
 * Builds a BaseWorkFragment of the given subclass through its no-argument constructor and attaches
 * a Bundle with the associate, forMessage and isLazyLoad flags. If instantiation throws, a
 * TaskFragment is returned instead, and it carries the same arguments.
 */
package com.landanor.linkservice.ui.work.fragment

import android.os.Bundle

class WorkFragmentFactory {
    companion object {
        /**
         * @param clazz 子类具体fragment class
         */
        fun newFragment(
                clazz: Class<out BaseWorkFragment>,
                associate: Boolean = false,
                forMessage: Boolean = false,
                isLazyLoad: Boolean = false): BaseWorkFragment {
            val fragment: BaseWorkFragment = try {
                clazz.newInstance()
            } catch (e: Exception) {
                TaskFragment()
            }
            val bundle = Bundle()
            bundle.putBoolean("associate", associate)
            bundle.putBoolean("forMessage", forMessage)
            bundle.putBoolean("isLazyLoad", isLazyLoad)
            fragment.arguments = bundle
            return fragment
        }
    }
}
