/*
 * Shows the current user's favourite policies from the local LitePal database, newest favourite
 * first, with an empty-state placeholder when there are none. onViewCreated builds the adapter,
 * loads the list and registers on MainRxBus. Tapping a row's status bar deletes that policy for
 * the user and posts the Policy class's simple name, which onFavouriteChange receives to reload
 * the list. Registration lasts until onDestroyView, so refreshes only run while the view exists.
 */
package com.landanor.linkservice.ui.policy

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.app.AuthManager
import com.landanor.linkservice.pojo.db.Policy
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.ui.base.AbstractRecyclerViewAdapter
import com.landanor.linkservice.ui.base.AbstractRecyclerViewHolder
import com.landanor.linkservice.ui.base.KtBaseFragment
import com.landanor.linkservice.utils.TimeUtils
import com.landanor.linkservice.utils.Utils
import com.landanor.linkservice.utils.ViewUtils
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.utils.downloadmanager.DownloadManager
import com.landanor.linkservice.view.FlickerProgressBar

import org.litepal.crud.DataSupport
import com.landanor.linkservice.utils.requireView

class FavouriteFragment : KtBaseFragment() {
    private var adapter : FavouriteAdapter ?= null
    private fun refreshList(){
        // Rows must have favourite = 1 and the logged-in user's userId; sorting on favouriteTime
        // descending puts the most recently favourited first.
        val data = DataSupport.where("favourite = 1 and userId = ${AuthManager.getUserInfo(mActivity).userId}").order(" favouriteTime desc").find(Policy::class.java)
        // When nothing matches, the placeholder is shown and the list hidden, and the adapter is
        // not refreshed.
        if(data.isEmpty()){
            requireView().findViewById<ConstraintLayout>(R.id.data_null).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_favourite).visibility = View.GONE
        }else{
            requireView().findViewById<ConstraintLayout>(R.id.data_null).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_favourite).visibility = View.VISIBLE
            // The safe call skips the refresh if the adapter is unset, but onViewCreated assigns
            // it before the first refreshList.
            adapter?.refresh(data)
        }
    }

    inner class FavouriteAdapter : AbstractRecyclerViewAdapter<Policy,FavouriteAdapter.ViewHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(mActivity).inflate(R.layout.item_policy,parent,false)
            return ViewHolder(view)
        }

        inner class ViewHolder(itemView: View) : AbstractRecyclerViewHolder<Policy>(itemView){
            private val cover : ImageView = itemView.findViewById(R.id.iv_cover)
            private val titleView : TextView = itemView.findViewById(R.id.tv_title)
            private val timeView : TextView = itemView.findViewById(R.id.tv_time)
            private val sizeView : TextView = itemView.findViewById(R.id.tv_size)
            private val statusBar : FlickerProgressBar = itemView.findViewById(R.id.fpb_status)
            override fun bindData(item: Policy) {
                // Any suffix other than the listed Office and PDF extensions, null included, gets
                // the Word icon.
                when(item.suffix){
                    "doc","docx" -> cover.setImageResource(R.drawable.word)
                    "xls","xlsx" -> cover.setImageResource(R.drawable.excel)
                    "ppt","pptx" -> cover.setImageResource(R.drawable.ppt)
                    "pdf" -> cover.setImageResource(R.drawable.pdf)
                    else -> cover.setImageResource(R.drawable.word)
                }
                ViewUtils.textView(titleView, item.fileName)
                ViewUtils.textView(timeView, TimeUtils.getFormattedTime(item.uploadTime))
                ViewUtils.textView(sizeView, Utils.formatFileSize(item.size))
                statusBar.setType(3)
                // The click first deletes the rows, then posts the event, so the reload triggered
                // by the event reads the database after the deletion.
                statusBar.setOnClickListener {
                    removeFavourite(item)
                    MainRxBus.get().post(Policy::class.java.simpleName)
                }
                itemView.setOnClickListener {
                    // The local path joins DownloadManager's default directory with the file name
                    // derived from fileUrl, so the file is expected to have been downloaded there.
                    Utils.openFile(mActivity, DownloadManager.defaultDirectory + DownloadManager.getFileName(item.fileUrl))
                }
            }
        }
    }

    private fun removeFavourite(policy: Policy){
        // Checks for any Policy row with this companySystemId and the current userId, then deletes
        // all such rows outright rather than clearing the favourite flag.
        if(DataSupport.isExist(Policy::class.java,"companySystemId = ${policy.companySystemId} and userId = ${AuthManager.getUserInfo(mActivity).userId}")){
            DataSupport.deleteAll(Policy::class.java,"companySystemId = ${policy.companySystemId} and userId = ${AuthManager.getUserInfo(mActivity).userId}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favourite,container,false)
    }

    /**
     * Receives every String event posted on MainRxBus; strings other than the Policy class's
     * simple name are ignored.
     */
    @Subscribe
    fun onFavouriteChange(event: String){
        if(event == Policy::class.java.simpleName){
            refreshList()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before refreshList runs, or the first load would not reach the
        // list.
        adapter = FavouriteAdapter()
        requireView().findViewById<RecyclerView>(R.id.rv_favourite).adapter = adapter
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_favourite).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_favourite).addDefaultDecoration(context)
        refreshList()
        // Registering after the first load means the bus can only trigger refreshes once the view
        // and adapter are set up.
        MainRxBus.get().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregistering here pairs with the register in onViewCreated; an event after the view is
        // gone would make requireView throw.
        MainRxBus.get().unregister(this)
    }
}
