/*
 * Hosts two pages in a NoScrollViewPager, the full policy list and the favourites list, and
 * switches between them with two CheckedTextViews that act as tabs. The pager's page indexes come
 * from the order the fragments are added in setupPager, and each tab's click handler sets its own
 * check state and the matching index. Storage read and write permissions are requested when the
 * views are set up.
 */
package com.landanor.linkservice.ui.policy

import android.Manifest
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.CheckedTextView

import com.tbruyelle.rxpermissions2.RxPermissions
import com.landanor.linkservice.R
import com.landanor.linkservice.ui.base.FragmentAdapter
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.view.NoScrollViewPager
import com.landanor.linkservice.view.TitleBar

class PolicyActivity : KtBaseActivity() {

    private fun initViews(){
        findViewById<TitleBar>(R.id.tb_policy).setTitle(R.string.str_policy)
        findViewById<TitleBar>(R.id.tb_policy).style(TitleBar.STYLE.BLUE)
        setupPager()
        val rxPermissions = RxPermissions(this)
        // The permission result is subscribed to without a handler, so the screen continues the
        // same way whether permission is granted or refused.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe()
        findViewById<CheckedTextView>(R.id.ctv_all).setOnClickListener {
            //全部
            findViewById<CheckedTextView>(R.id.ctv_all).isChecked = true
            findViewById<CheckedTextView>(R.id.ctv_favorite).isChecked = false
            // Index 0 is PolicyFragment because it is added first in setupPager.
            findViewById<NoScrollViewPager>(R.id.view_pager).currentItem = 0
        }
        findViewById<CheckedTextView>(R.id.ctv_favorite).setOnClickListener {
            //收藏
            findViewById<CheckedTextView>(R.id.ctv_all).isChecked = false
            findViewById<CheckedTextView>(R.id.ctv_favorite).isChecked = true
            // Index 1 is FavouriteFragment, the second fragment added in setupPager.
            findViewById<NoScrollViewPager>(R.id.view_pager).currentItem = 1
        }
    }

    private fun setupPager(){
        val fragmentList = ArrayList<Fragment>()
        // Reordering these additions changes which page each tab's index opens.
        fragmentList.add(PolicyFragment())
        fragmentList.add(FavouriteFragment())
        val adapter = FragmentAdapter(supportFragmentManager,fragmentList)
        findViewById<NoScrollViewPager>(R.id.view_pager).adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        // initViews must run after setContentView, since every findViewById it makes needs the
        // inflated layout.
        initViews()
    }


}
