/*
 * Shows one announcement fetched by id, switching between a content panel, an empty panel and a
 * network-error panel. start puts the id in the intent under ANNOUNCE_ID and onCreate reads it
 * back with -1 as the default; only a non-negative id sends the findOneNotice request, otherwise
 * the empty panel is shown at once. The response is handled on the main thread: a null body shows
 * the empty panel, a body fills the title, formatted date, selectable content and images, and an
 * error shows the network-error panel.
 */
package com.landanor.linkservice.ui.announce

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.TextView
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.Announce
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.view.ImageRecyclerView
import com.landanor.linkservice.view.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AnnounceDetailActivity : KtBaseActivity() {

    /**
     * -1 marks that no id was passed; 0 and above count as an id.
     */
    private var announceId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announce_detail)
        findViewById<TitleBar>(R.id.title_bar).setTitle("公告详情")
        announceId = intent.getIntExtra(ANNOUNCE_ID, -1)

        // Each branch sets all three panels, so exactly one of scroll_view, data_null and
        // net_error is visible.
        if (announceId > -1) {
            loadAnnounceDetail()
        } else {
            findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
        }
    }

    private fun loadAnnounceDetail() {
        AppClient.apiStore.findOneNotice(announceId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<Announce>(this) {
                    override fun onResult(model: Announce?) {
                        // A successful call with no body is shown as empty data, not as a network
                        // error.
                        if (model == null) {
                            findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
                            return
                        }
                        findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.net_error).visibility = View.GONE
                        ViewUtils.textView(findViewById<TextView>(R.id.tv_announce_title), model.noticeTitle)
                        ViewUtils.textView(findViewById<TextView>(R.id.tv_announce_date), TimeUtils.getFormattedTime(model.createTime))
                        ViewUtils.textView(findViewById<TextView>(R.id.tv_announce_content), model.content)
                        // Unlike the list preview, the full content can be selected and copied.
                        findViewById<TextView>(R.id.tv_announce_content).setTextIsSelectable(true)
                        // No cap is passed here, unlike the list's three, so attachImages uses its
                        // default.
                        findViewById<ImageRecyclerView>(R.id.gv_images).attachImages(model.getImagesData())
                    }

                    // Hides the content and shows net_error after the base handling; no retry is
                    // made.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        findViewById<NestedScrollView>(R.id.scroll_view).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.net_error).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
                    }
                })
    }

    companion object {
        /**
         * Key shared by start and onCreate; changing it on one side alone makes onCreate fall back
         * to -1 and show the empty panel.
         */
        const val ANNOUNCE_ID = "announceId"

        fun start(context: Context, announceId: Int) {
            val intent = Intent(context, AnnounceDetailActivity::class.java)
            intent.putExtra(ANNOUNCE_ID, announceId)
            context.startActivity(intent)
        }
    }
}
