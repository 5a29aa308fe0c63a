/*
 * Holds the login form's name and password text and derives view visibility from them for data
 * binding.
 */
package com.sysavan.biggerteaching.viewmodel.login

import android.view.View

import androidx.databinding.ObservableInt

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.databind.StringObservableField

class LoginViewModel : BaseViewModel() {
    var userName = StringObservableField() //用户名
    var password = StringObservableField() //用户密码

    /**
     * Listing userName as a dependency re-notifies binding on each name change; empty text gives
     * GONE, any character VISIBLE.
     */
    var clearVisible = object : ObservableInt(userName) {
        override fun get(): Int {
            return if (userName.get().isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    var passwordVisible = object : ObservableInt(password) {
        override fun get(): Int {
            return if (password.get().isNotEmpty()) View.VISIBLE else View.GONE
        }
    }
}
