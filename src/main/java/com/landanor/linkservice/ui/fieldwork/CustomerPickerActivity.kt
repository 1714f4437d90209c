/*
 * Shows a searchable, single-choice list of fieldwork customers and returns the chosen one to the
 * caller as an activity result. onCreate registers with MainRxBus, builds the title bar, list and
 * search box, then fetches customers into the customers cache. Typing filters that cache locally
 * without a new request. Each row can be selected or opened in CustomerEditActivity; that screen's
 * update event sets needsReload, and onResume refetches. The confirm menu returns the selected
 * customer under the "customer" key, which parseResult reads back.
 */
package com.landanor.linkservice.ui.fieldwork

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import com.hwangjr.rxbus.annotation.Subscribe
import com.landanor.linkservice.R
import com.landanor.linkservice.pojo.FieldworkCustomer
import com.landanor.linkservice.pojo.http.ResponseListData
import com.landanor.linkservice.retrofit.ApiCallback
import com.landanor.linkservice.retrofit.AppClient
import com.landanor.linkservice.rxbus.MainRxBus
import com.landanor.linkservice.rxbus.event.FieldworkCustomerUpdateEvent
import com.landanor.linkservice.ui.base.KtBaseActivity
import com.landanor.linkservice.ui.base.SelectableRecyclerViewAdapter
import com.landanor.linkservice.ui.base.SelectableRecyclerViewHolder
import com.landanor.linkservice.utils.addDefaultDecoration
import com.landanor.linkservice.view.TitleBar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

class CustomerPickerActivity : KtBaseActivity() {

    private var adapter: CustomerAdapter? = null
    /**
     * Holds the last server result; filterCustomers builds a new list from it and never changes
     * it.
     */
    private val customers: MutableList<FieldworkCustomer> = mutableListOf()
    /**
     * Updated on each text change and also sent to fetchCustomers, so a reload uses the current
     * search text.
     */
    private var keyword: String = ""
    // Set when a customer was edited, so the list is reloaded on resume
    private var needsReload: Boolean = false

    private fun setupSearch() {
        findViewById<EditText>(R.id.et_customer_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke refilters the cache. An empty keyword matches every customer
                // because contains("") is true.
                keyword = s.toString()
                filterCustomers()
            }

        })
    }

    private fun loadCustomers() {
        // Cleared before the request, so an update event that arrives while the request is in
        // flight sets it again for the next resume.
        needsReload = false
        AppClient.apiStore.fetchCustomers(keyword)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ApiCallback<ResponseListData<FieldworkCustomer>>(this) {
                    override fun onResult(model: ResponseListData<FieldworkCustomer>?) {
                        customers.clear()
                        // A null model or a null list gives an empty list. The server result is
                        // shown as returned, without running filterCustomers again.
                        customers.addAll(model?.list ?: listOf())
                        adapter?.refresh(customers)
                    }
                })
    }

    private fun filterCustomers() {
        // Name, phone and address all match by substring, so keyword "138" matches phone
        // "13812345678".
        adapter?.refresh(customers.filter {
            it.customerName.contains(keyword)
                    || it.customerPhone.contains(keyword)
                    || it.location.contains(keyword)
        })
    }

    private fun setupTitleBar() {
        findViewById<TitleBar>(R.id.title_bar).setTitle("选择客户")
        findViewById<TitleBar>(R.id.title_bar).setMenuWithText("确定") {
            // Row clicks keep at most one item selected, so index 0 is the chosen customer.
            if (adapter!!.getSelectItems().isEmpty()) {
                Toast.makeText(this@CustomerPickerActivity, "请选择客户", Toast.LENGTH_SHORT).show()
            } else {
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("customer", adapter!!.getSelectItems()[0] as Parcelable)
                })
                finish()
            }
        }
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.rv_customers).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_customers).addDefaultDecoration(this)
        adapter = CustomerAdapter()
        findViewById<RecyclerView>(R.id.rv_customers).adapter = adapter
    }

    companion object {
        /**
         * Returns null when data is null or has no "customer" extra.
         */
        fun parseResult(data: Intent?) = data?.getParcelableExtra<FieldworkCustomer>("customer")

        fun startForResult(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CustomerPickerActivity::class.java), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_picker)
        // Paired with unregister in onDestroy, so events reach this activity only while it exists.
        MainRxBus.get().register(this)
        setupTitleBar()
        setupRecyclerView()
        setupSearch()
        loadCustomers()
    }

    override fun onDestroy() {
        super.onDestroy()
        MainRxBus.get().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        if (needsReload) {
            loadCustomers()
        }
    }

    @Subscribe
    fun onUpdateEventRecieve(event: FieldworkCustomerUpdateEvent?) {
        // Only sets a flag; the reload waits until onResume, after the user returns from editing.
        needsReload = event != null
    }

    private class CustomerAdapter : SelectableRecyclerViewAdapter<Any, SelectableRecyclerViewHolder<Any>>() {
        private inner class CustomerHolder(itemView: View) : SelectableRecyclerViewHolder<Any>(itemView) {

            private val tvName: TextView = itemView.findViewById(R.id.tv_customer_name)
            private val tvPhone: TextView = itemView.findViewById(R.id.tv_customer_phone)
            private val tvLocation: TextView = itemView.findViewById(R.id.tv_customer_address)
            private val tvEdit: TextView = itemView.findViewById(R.id.tv_edit)
            private val rbSelect: RadioButton = itemView.findViewById(R.id.rb_select)

            init {
                // Clicking the row or its radio button clears all selections before adding this
                // position, which keeps the choice single.
                itemView.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    clearSelectPosition()
                    addSelectPosition(adapterPosition)
                }
                rbSelect.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    clearSelectPosition()
                    addSelectPosition(adapterPosition)
                }
                tvEdit.setOnClickListener {
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    // Opens the editor for this row; a save there posts the event that sets
                    // needsReload.
                    CustomerEditActivity.start(it.context, getItem(adapterPosition) as FieldworkCustomer)
                }
            }

            fun bindCustomer(item: FieldworkCustomer) {
                tvName.text = item.customerName
                tvPhone.text = item.customerPhone
                tvLocation.text = item.location
            }

            override fun bindData(data: Any) {
                bindCustomer(data as FieldworkCustomer)
            }

            override fun onItemSelect(select: Boolean) {
                // Keeps the radio button in step with the selection state passed in.
                rbSelect.isChecked = select
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableRecyclerViewHolder<Any> {
            // All rows use one layout, so viewType is not used.
            return createItemHolder(parent, viewType)
        }

        fun createItemHolder(parent: ViewGroup, viewType: Int): CustomerHolder {
            return CustomerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fieldwork_customer, parent, false))
        }
    }
}
