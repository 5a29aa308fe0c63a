/*
 * Loads pages of HomeBookBeanItem records through httpRequestCoroutine.getBookResources and
 * publishes each result as a ListDataUiState on bookData. getPageBookData sends pId with the
 * current pageNo and pageSize, resetting pageNo to 1 first when refreshing. A success advances the
 * page and reports emptiness and hasMore; a failure posts an empty list with the error message.
 */
package com.sysavan.biggerteaching.viewmodel.home

import androidx.lifecycle.MutableLiveData
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState
import me.hgj.jetpackmvvm.demo.data.repository.request.httpRequestCoroutine
import me.hgj.jetpackmvvm.ext.request

class RequestHomeViewModel : BaseViewModel() {

    /**
     * Only a successful response increments this, so after a refresh and one success the next
     * load-more asks for page 2.
     */
    var pageNo = 1
    var pageSize = 100

    //创建一个回传参数的LiveData
    var bookData = MutableLiveData<ListDataUiState<HomeBookBeanItem>>()
    /**
     * 请求主页list数据接口
     * @param isRefresh 是否是刷新
     */
    fun getPageBookData(isRefresh: Boolean, pId : Int) {
        //如果是刷新请求，重置页码为1
        if (isRefresh)
            pageNo = 1
        request({ httpRequestCoroutine.getBookResources(pId, pageNo,pageSize) }, {
            // 请求成功，页码+1
            pageNo++
            //更新UI状态
            val listDataUiState = ListDataUiState(
                isSuccess = true,
                isRefresh = isRefresh,
                isEmpty = it.isEmpty(),
                hasMore = it.hasMore(),
                isFirstEmpty = isRefresh && it.isEmpty(),
                isFirstError = false,
                listData = it.items
            )
            bookData.value = listDataUiState
        }, {
            // 请求失败
            val listDataUiState = ListDataUiState(
                isSuccess = false,
                errMessage = it.errorMsg,
                isRefresh = isRefresh,
                isFirstError = it.errCode == -1,
                listData = arrayListOf<HomeBookBeanItem>()
            )
            // pageNo is left unchanged here, so retrying requests the same page again.
            bookData.value = listDataUiState
        })
    }

}
