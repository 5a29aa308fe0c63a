/*
 * Issues the login and teacher-info network calls through request, each writing its outcome as a
 * ResultState into its own LiveData for views to observe.
 */
package com.sysavan.biggerteaching.viewmodel.login

import androidx.lifecycle.MutableLiveData

import com.sysavan.biggerteaching.data.bean.UserInfo
import com.sysavan.biggerteaching.data.bean.UserToken

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.network.apiService
import me.hgj.jetpackmvvm.ext.request
import me.hgj.jetpackmvvm.state.ResultState

class RequestLoginViewModel : BaseViewModel() {

    var loginResult = MutableLiveData<ResultState<UserToken>>()

    var userInforesult = MutableLiveData<ResultState<UserInfo>>()

    fun loginReq(userName: String, password: String) {
        // Credentials go to apiService.login unchanged; the outcome reaches observers only through
        // loginResult.
        request({ apiService.login(userName, password) }, loginResult, true, "")
    }

    fun getUserInfo(uid: Int,token: String) {
        request({ apiService.getTeacherInfo(uid, token) }, userInforesult, true, "")
    }

}
