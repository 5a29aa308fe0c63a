/*
 * Loads paged book lists, latest book resources and examination papers through coroutine HTTP
 * calls and publishes each outcome to LiveData. Both paged loaders read and advance the same
 * pageNo counter: a refresh resets it to 1 and each success increments it. List results are
 * wrapped in ListDataUiState so observers can tell a refresh from a load-more, an empty first page
 * and an error. Exam papers use ResultState instead.
 */
package com.sysavan.biggerteaching.viewmodel.book

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.sysavan.biggerteaching.data.bean.home.ExaminationPaperBean
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem
import kotlinx.coroutines.launch
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.network.stateCallback.ListDataUiState
import me.hgj.jetpackmvvm.demo.data.repository.request.httpRequestCoroutine
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.ext.util.loge
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.state.paresException
import me.hgj.jetpackmvvm.state.paresResult

class RequestBookResourcesViewModel: BaseViewModel() {

    //页码
    var pageNo = 1
    //每页条数
    var pageSize = 13

    var bookData = MutableLiveData<ListDataUiState<HomeBookBeanItem>>()
    var lastResourceData = MutableLiveData<ListDataUiState<HomeBookResourceItem>>()
    var exData = MutableLiveData<ResultState<List<ExaminationPaperBean>>>()

    fun getPageBookData(isRefresh: Boolean,pId:Int) {
        //如果是刷新就吧页码初始化
        if (isRefresh) {
            pageNo = 1
        }

        // With pageSize 13, a refresh asks for page 1 and a success moves pageNo to 2, so the next
        // non-refresh call asks for page 2. pageNo only advances on success, so after a failure
        // the same page is requested again.
        request({ httpRequestCoroutine.getBookResources(pId, pageNo, pageSize) },{

            //请求成功
            pageNo++

            val listDataUiState = ListDataUiState(
                isSuccess = true,
                isRefresh = isRefresh,
                isEmpty = it.isEmpty(),
                hasMore = it.hasMore(),
                isFirstEmpty = isRefresh && it.isEmpty(),
                listData = it.items
            )
            // isFirstEmpty is true only when a refresh returns no items.
            bookData.value = listDataUiState
        }, {

            //请求失败
            val listDataUiState = ListDataUiState(
                isSuccess = false,
                errMessage = it.errorMsg,
                isRefresh = isRefresh,
                isNoLongerLogin = it.errCode == -1,
                listData = arrayListOf<HomeBookBeanItem>()
            )
            // A failure posts an empty list, and errCode -1 sets isNoLongerLogin.
            bookData.value = listDataUiState
        }
        )
    }



    fun getBookResourcesData(isRefresh: Boolean,pId:Int) {
        //如果是刷新就吧页码初始化
        if (isRefresh) {
            pageNo = 1
        }

        // Requests up to 1000 items per page rather than pageSize, while sharing and advancing the
        // same pageNo as getPageBookData.
        request({ httpRequestCoroutine.getBookLastResources(pId, pageNo, 1000) },{

            //请求成功
            pageNo++

            val listDataUiState = ListDataUiState(
                isSuccess = true,
                isRefresh = isRefresh,
                isEmpty = it.isEmpty(),
                hasMore = it.hasMore(),
                isFirstEmpty = isRefresh && it.isEmpty(),
                listData = it.items
            )
            lastResourceData.value = listDataUiState
        }, {

            //请求失败
            val listDataUiState = ListDataUiState(
                isSuccess = false,
                errMessage = it.errorMsg,
                isRefresh = isRefresh,
                isNoLongerLogin = it.errCode == -1,
                listData = arrayListOf<HomeBookResourceItem>()
            )
            lastResourceData.value = listDataUiState
        }
        )
    }


    /**
     * Starts the request and returns exData at once, before any result exists. The outcome arrives
     * later through paresResult or paresException, so callers must observe the returned LiveData.
     */
    fun getExaminationPaper(pid:Int): MutableLiveData<ResultState<List<ExaminationPaperBean>>> {
        viewModelScope.launch {
            // runCatching sends any exception thrown by the request to the onFailure branch
            // instead of letting it escape the coroutine.
            runCatching {
                //请求体
                httpRequestCoroutine.getExamination( pid)
            }.onSuccess {
                //网络请求成功
                paresResult(exData,it)
            }.onFailure {
                //网络请求异常
                it.message?.loge()
                paresException(exData, it)
            }
        }
        return exData
    }

}
