/*
 * Wraps the home screen's ranking, coin and bug-report network calls. Each method hands a suspend
 * call on httpRequestCoroutine to the framework's request helper, which posts a ResultState into a
 * LiveData. Pairs of methods share one LiveData: both ranking queries feed rankingData,
 * getGlodRank and getUserList feed glodrankingData, and sendCoins and addBug feed sendCoinsData.
 * Observers therefore cannot tell which call produced a result, and the last result posted
 * replaces the earlier one.
 */
package com.sysavan.biggerteaching.viewmodel.home

import androidx.lifecycle.MutableLiveData
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.data.ranking.RankingListBean
import com.sysavan.biggerteaching.data.ranking.StudentDoHomeworkRankBean
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.data.repository.request.httpRequestCoroutine
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState
import okhttp3.RequestBody

class RequestRankingViewModel : BaseViewModel() {

    var rankingData = MutableLiveData<ResultState<List<RankingListBean>>>()
    var glodrankingData = MutableLiveData<ResultState<List<GlodRankStudentBean>>>()
    var rankingHomeworkData = MutableLiveData<ResultState<List<StudentDoHomeworkRankBean>>>()
    var sendCoinsData = MutableLiveData<ResultState<Any>>()

    fun getRankingData(startData: String, endData: String) {
        request({ httpRequestCoroutine.getUserMatch(startData, endData) }, rankingData)
    }

    fun getTeacgerRankingData(startData: String, endData: String) {
        request({ httpRequestCoroutine.getTeacherLatelyUserMatch(startData, endData) }, rankingData)
    }

    fun getStudentDoHomeworkRankingData(startData: String, endData: String) {
        request({ httpRequestCoroutine.getStudentTaskRanking(startData, endData) }, rankingHomeworkData)
    }

    fun getGlodRank() {
        request({ httpRequestCoroutine.getUserCoinsRanking() }, glodrankingData)
    }

    fun getUserList() {
        request({ httpRequestCoroutine.getUserList() }, glodrankingData)
    }

    fun sendCoins(coins: Int, json: RequestBody) {
        // Sends a fixed label string as the second argument, together with the coin count and the
        // request body.
        request({ httpRequestCoroutine.sendCoins(coins, "大屏发放", json) }, sendCoinsData)
    }

    fun addBug(deviceBrand:String, deviceModel: String, systemVersion: String, systemType: Int, errorType: Int,appVersion: String ,status: Int, type:Int,record: String) {
        request({
            // This result lands in sendCoinsData, so coin-send observers also react to bug
            // uploads.
            httpRequestCoroutine.uploadBug(deviceBrand, deviceModel, systemVersion, systemType,
                errorType, appVersion, status, type, record)
        }, sendCoinsData)
    }

}
