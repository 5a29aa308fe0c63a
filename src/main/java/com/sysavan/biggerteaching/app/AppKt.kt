@file:JvmName("AppKt")

package com.sysavan.biggerteaching.app

import me.hgj.jetpackmvvm.demo.app.event.AppViewModel

//appViewModel可以直接使用 appViewModel. xxx .observe()
val appViewModel: AppViewModel by lazy { App.appViewModelInstance }
