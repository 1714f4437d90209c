/*
 * Shows a paged list of policy documents fetched from the API inside a child SmartListFragment,
 * and lets each row download its file, open it, or toggle a local favourite record. Data flows
 * from loadPolicies through the list fragment into PolicyAdapter, whose view holders compare the
 * server-reported size with the local file length to decide whether a file counts as downloaded.
 * One isDownloading flag on the adapter is shared by every row and by the refresh/load-more
 * listener, so paging is held off while a download runs. Favourite changes are written with
 * LitePal and posted on MainRxBus as the Policy simple class name, which this fragment also
 * receives to redraw the list.
 */
package com.landanor.linkservice.ui.policy

import android.content.ContentValues
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.hwangjr.rxbus.annotation.Subscribe
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.db.Policy
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.retrofit.SilenceApiCallback
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.ui.base.SmartListFragment
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.utils.downloadmanager.DownloadManager
import com.landanor.linkservice.utils.downloadmanager.DownloadUtils
import com.landanor.linkservice.view.FlickerProgressBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.text.Charsets
import org.litepal.crud.DataSupport
import java.nio.charset.Charset

class PolicyFragment : KtBaseFragment() {

    /**
     * Lazy, so the child transaction runs on first access in onViewCreated, after the layout
     * holding fl_container exists. A fragment already registered under the "Policy" tag is reused,
     * otherwise a new one is created, and in both cases it is committed into fl_container.
     */
    private val contentFragment: SmartListFragment<Policy> by lazy {
        var fragment: SmartListFragment<Policy>? = childFragmentManager.findFragmentByTag("Policy") as SmartListFragment<Policy>?
        if (fragment == null) fragment = SmartListFragment()
        childFragmentManager
                .beginTransaction()
                .replace(R.id.fl_container, fragment, "Policy")
                .commit()
        fragment
    }

    private val adapter = PolicyAdapter()
    /**
     * Only read for the initial load and never changed, so the first request always resets page to
     * 1.
     */
    private var refreshing: Boolean = true
    /**
     * Next page to request; it advances only after a non-empty response, so an empty last page is
     * requested again on the next load-more.
     */
    private var page = 1
    /**
     * One query map reused for every request: pageSize is set once to 10, and pageId is
     * overwritten before each call.
     */
    private val params = mutableMapOf<String, Any>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_policy_recycler_view, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared DownloadUtils instance when the fragment itself is destroyed, not
        // when only its view is.
        DownloadUtils.instance.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the register call in onViewCreated, so bus events are only delivered while
        // the view exists.
        MainRxBus.get().unregister(this)
    }

    @Subscribe
    fun onFavouriteChange(event: String) {
        // Only the Policy simple class name triggers a redraw, which makes every row re-read its
        // download and favourite state.
        if (event == Policy::class.java.simpleName) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is attached before the first load so results have somewhere to go; the
        // progress dialog shown here is dismissed in the request's onFinish.
        contentFragment.setListAdapter(adapter)
        params["pageSize"] = 10
        contentFragment.addDefaultDecoration(context)
        showProgressDialog()
        loadPolicies(refreshing)
        bindRefreshListener(contentFragment)
        MainRxBus.get().register(this)
    }

    /**
     * While a download runs, both gestures only end the refresh indicator without requesting, so
     * the page counter and list stay unchanged under a running download.
     */
    private fun bindRefreshListener(smartListFragment: SmartListFragment<*>) {
        smartListFragment.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                if (!adapter.isDownloading)
                    loadPolicies(true)
                else
                    smartListFragment.loadFinish()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                if (!adapter.isDownloading)
                    loadPolicies(false)
                else
                    smartListFragment.loadFinish()

            }
        })
    }

    /**
     * A refresh resets page to 1 and replaces the list; load-more keeps the current page and
     * appends. Example: after two non-empty pages page is 3, so load-more sends pageId 3 while
     * refresh sends 1.
     */
    private fun loadPolicies(refresh: Boolean) {
        if (refresh)
            page = 1
        params["pageId"] = page
        AppClient.apiStore.findPolicyList(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SilenceApiCallback<ResponseListData<Policy>>(this) {
                    override fun onFinish() {
                        dismissProgressDialog()
                        contentFragment.loadFinish()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        contentFragment.loadError()
                    }

                    override fun onResult(model: ResponseListData<Policy>?) {
                        // The list, possibly null, is passed with the refresh flag so the list
                        // fragment can either replace or append rows.
                        contentFragment.loadSuccess(model?.list, refresh)
                        if (model != null) {
                            if(model.list.isNotEmpty()){
                                page++
                            }
                            // Any local file whose length differs from the reported size is
                            // deleted, so partial downloads are discarded. Example: size 2048 with
                            // a 1024-byte local file removes it.
                            model.list.forEach {
                                if(it.size!=DownloadManager.getFile(it.fileUrl).length())
                                    DownloadManager.getFile(it.fileUrl).delete()
                            }
                        }
                    }
                })

    }

    inner class PolicyAdapter : AbstractRecyclerViewAdapter<Policy, PolicyAdapter.ViewHolder>() {
        /**
         * Shared by every ViewHolder, since they are inner classes of this adapter, and read by
         * the fragment's refresh listener.
         */
        var isDownloading = false
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(mActivity).inflate(R.layout.item_policy, parent, false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : AbstractRecyclerViewHolder<Policy>(itemView) {
            private val coverView = itemView.findViewById<ImageView>(R.id.iv_cover)
            private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
            private val timeView = itemView.findViewById<TextView>(R.id.tv_time)
            private val sizeView = itemView.findViewById<TextView>(R.id.tv_size)
            private val progressBar = itemView.findViewById<FlickerProgressBar>(R.id.fpb_status)

            override fun bindData(policy: Policy) {
                // The cover icon follows the file suffix; an unknown suffix falls back to the Word
                // icon.
                when (policy.suffix) {
                    "doc", "docx" -> coverView.setImageResource(R.drawable.word)
                    "pdf" -> coverView.setImageResource(R.drawable.pdf)
                    "ppt", "pptx" -> coverView.setImageResource(R.drawable.ppt)
                    "xls", "xlsx" -> coverView.setImageResource(R.drawable.excel)
                    else -> coverView.setImageResource(R.drawable.word)
                }
                ViewUtils.textView(titleView, policy.fileName)
                ViewUtils.textView(timeView, TimeUtils.getFormattedTime(policy.uploadTime))
                ViewUtils.textView(sizeView, Utils.formatFileSize(policy.size))
                // Tapping the row opens the file only when it exists and its length equals
                // policy.size; otherwise the tap does nothing.
                itemView.setOnClickListener {
                    if (DownloadManager.isFileExist(policy.fileUrl) && policy.size == DownloadManager.getFile(policy.fileUrl).length())
                        Utils.openFile(mActivity, DownloadManager.defaultDirectory + DownloadManager.getFileName(policy.fileUrl))
                }
                // 0：未下载、2：已下载、3：已下载并已收藏
                if (DownloadManager.isFileExist(policy.fileUrl) && policy.size == DownloadManager.getFile(policy.fileUrl).length()) {
                    if (DownloadManager.isFileInFavourite(mActivity, policy.companySystemId))
                        progressBar.setType(3)
                    else
                        progressBar.setType(2)
                } else {
                    progressBar.setType(0)
                }
                progressBar.setOnClickListener {
                    // Only one download runs at a time; the shared flag blocks every row while any
                    // download runs.
                    if (isDownloading) {
                        Toast.makeText(activity, "请稍等", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // An existing favourite is unfavourited; an existing complete file becomes a
                    // favourite; an incomplete file is deleted and the code falls through to
                    // download it again, unless the delete fails, which ends the click. A missing
                    // file goes straight to download.
                    if (DownloadManager.isFileExist(policy.fileUrl)) {
                        if (DownloadManager.isFileInFavourite(mActivity, policy.companySystemId)) {
                            removeFavourite(policy)
                            progressBar.setType(2)
                            MainRxBus.get().post(Policy::class.java.simpleName)
                            return@setOnClickListener
                        } else {
                            if (policy.size == DownloadManager.getFile(policy.fileUrl).length()) {
                                addFavourite(policy)
                                progressBar.setType(3)
                                MainRxBus.get().post(Policy::class.java.simpleName)
                                return@setOnClickListener
                            } else if (!DownloadManager.getFile(policy.fileUrl).delete()) {
                                return@setOnClickListener
                            }
                        }
                    }
                    // The flag is set before the download starts, so taps on other rows are
                    // blocked at once.
                    progressBar.setProgress(0F)
                    isDownloading = true
                    // The id is wrapped in fixed text, encoded with the platform default charset,
                    // then Base64-encoded in URL-safe form without line breaks so it can be
                    // appended as a path segment.
                    val bytes = "shu${policy.companySystemId}xin".toByteArray(Charset.defaultCharset())
                    val encodedId = String(Base64.encode(bytes, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
                    val baseUrl = "https://files.service.example/front/account/company/companysystem/download/"
                    val url = baseUrl + encodedId
                    // Same path that the row click opens and that addFavourite stores as
                    // localPath.
                    val newFileName = DownloadManager.defaultDirectory + DownloadManager.getFileName(policy.fileUrl)
                    DownloadUtils.instance.download(url, DownloadManager.defaultDirectory, newFileName, object : DownloadUtils.OnDownloadListener {
                        // Clears the flag, returns the row to the not-downloaded state and removes
                        // any partial file; exceptions raised by these UI and file steps are
                        // caught and ignored.
                        override fun onDownloadFailed() {
                            isDownloading = false
                            try {
                                val toast = Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT)
                                toast.show()
                                progressBar.setType(0)
                                if (DownloadManager.isFileExist(policy.fileUrl))
                                    DownloadManager.getFile(policy.fileUrl).delete()
                            } catch (e: Exception) {

                            }
                        }

                        // Marks the row downloaded, restores the total-size label, then redraws
                        // all rows so each re-evaluates its state.
                        override fun onDownloadSuccess(path: String?) {
                            isDownloading = false
                            progressBar.setType(2)
                            sizeView.text = Utils.formatFileSize(policy.size)
                            adapter.notifyDataSetChanged()
                        }

                        override fun onDownloading(progress: Long) {
                            isDownloading = true
                            // progress is the byte count received so far; the percentage is
                            // progress*100/size as a float, e.g. 512 of 2048 bytes gives 25.
                            sizeView.text = Utils.formatFileSize(progress) + "/" + Utils.formatFileSize(policy.size)
                            progressBar.setProgress(progress * 100F / policy.size)
                        }

                    })
                }
            }
        }
    }

    private fun removeFavourite(policy: Policy) {
        // Deletes every record for this companySystemId and the current user; if none exists
        // nothing happens.
        if (DataSupport.isExist(Policy::class.java, "companySystemId = ${policy.companySystemId} and userId = ${AuthManager.getUserInfo(mActivity).userId}"))
            DataSupport.deleteAll(Policy::class.java, "companySystemId = ${policy.companySystemId} and userId = ${AuthManager.getUserInfo(mActivity).userId}")
    }

    private fun addFavourite(policy: Policy) {
        // If a record exists for this policy and user, only its favourite flag and time are
        // updated; otherwise a new record copies the listing fields, stores the download path as
        // localPath and is saved.
        if (DataSupport.isExist(Policy::class.java, "companySystemId = ${policy.companySystemId} and userId = ${AuthManager.getUserInfo(mActivity).userId}")) {
            val values = ContentValues()
            values.put("favourite", true)
            values.put("favouriteTime", System.currentTimeMillis())
            DataSupport.updateAll(Policy::class.java, values, "companySystemId = ${policy.companySystemId} and userId = ${AuthManager.getUserInfo(mActivity).userId}")
        } else {
            val p = Policy()
            p.userId = AuthManager.getUserInfo(mActivity).userId
            p.size = policy.size
            p.suffix = policy.suffix
            p.companyId = policy.companyId
            p.fileUrl= policy.fileUrl
            p.companySystemId = policy.companySystemId
            p.localPath = DownloadManager.defaultDirectory + DownloadManager.getFileName(policy.fileUrl)
            p.fileName = policy.fileName
            p.uploadTime = policy.uploadTime
            p.favourite = true
            p.favouriteTime = System.currentTimeMillis()
            p.save()
        }
    }


}
