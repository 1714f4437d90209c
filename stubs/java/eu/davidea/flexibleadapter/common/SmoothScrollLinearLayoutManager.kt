// A small replacement for FlexibleAdapter written for this project.
package eu.davidea.flexibleadapter.common

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

open class SmoothScrollLinearLayoutManager(context: Context) : LinearLayoutManager(context)
