/*
 * Wraps three Retrofit calls, and each one returns a new LiveData that the enqueued callback fills
 * in later. The value stays unset until the call completes. A failure, an unsuccessful response
 * with no body, or a body without data each give an empty list, so observers cannot tell an error
 * from an empty result.
 */
package com.landanor.linkservice.ui.contact

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.landanor.linkservice.pojo.Department
import com.landanor.linkservice.pojo.User
import com.landanor.linkservice.pojo.http.HttpResponse
import com.landanor.linkservice.retrofit.AppClient

object ContactRepo {
    /**
     * Retrofit runs these callbacks on the Android main thread, which is where setting value is
     * allowed.
     */
    fun queryContact(): LiveData<List<User>> {
        return MutableLiveData<List<User>>().apply {
            AppClient.apiStore.findColleagues("").enqueue(object : retrofit2.Callback<HttpResponse<List<User>>> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<List<User>>>?, t: Throwable?) {
                    value = emptyList()
                }

                override fun onResponse(call: retrofit2.Call<HttpResponse<List<User>>>, response: retrofit2.Response<HttpResponse<List<User>>>) {
                    value = response.body()?.data ?: emptyList()
                }
            })
        }
    }

    /**
     * Same pattern as queryContact, limited to the given department ID.
     */
    fun queryContactByDepartmentId(departmentId: Int): LiveData<List<User>> {
        return MutableLiveData<List<User>>().apply {
            AppClient.apiStore.findColleaguesInDepartment(departmentId).enqueue(object : retrofit2.Callback<HttpResponse<List<User>>> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<List<User>>>?, t: Throwable?) {
                    value = emptyList()
                }

                override fun onResponse(call: retrofit2.Call<HttpResponse<List<User>>>, response: retrofit2.Response<HttpResponse<List<User>>>) {
                    value = response.body()?.data ?: emptyList()
                }
            })
        }
    }

    /**
     * Same pattern, returning the departments for departmentId.
     */
    fun queryDepartments(departmentId: Int): LiveData<List<Department>> {
        return MutableLiveData<List<Department>>().apply {
            AppClient.apiStore.findDepartments(departmentId, null).enqueue(object : retrofit2.Callback<HttpResponse<List<Department>>> {
                override fun onFailure(call: retrofit2.Call<HttpResponse<List<Department>>>?, t: Throwable?) {
                    value = emptyList()
                }

                override fun onResponse(call: retrofit2.Call<HttpResponse<List<Department>>>, response: retrofit2.Response<HttpResponse<List<Department>>>) {
                    value = response.body()?.data ?: emptyList()
                }
            })
        }
    }
}
