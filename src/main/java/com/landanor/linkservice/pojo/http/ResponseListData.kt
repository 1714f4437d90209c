/*
 * Pairs a list of items with a count and page size.
 */
package com.landanor.linkservice.pojo.http

data class ResponseListData<T>(
    val count: Int = 0,
    val pageSize: Int = 0,
    val list: List<T> = listOf()
)
