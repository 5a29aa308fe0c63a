package me.hgj.jetpackmvvm.demo.app.event

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * 描述：应用级事件 ViewModel，App 启动时创建，各界面可通过它收发全局事件
 */
class EventViewModel : BaseViewModel()
