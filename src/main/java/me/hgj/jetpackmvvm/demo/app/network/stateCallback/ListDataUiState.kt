package me.hgj.jetpackmvvm.demo.app.network.stateCallback

/**
 * 列表数据状态类: the state of one page of a list request, for loadListData and the screens.
 * A request that failed because the login expired (the view models say so with isNoLongerLogin
 * or isFirstError) asks the screen to go to login through toLogin.
 */
data class ListDataUiState<T>(
    //是否请求成功
    val isSuccess: Boolean,
    //错误消息 isSuccess为false才会有
    val errMessage: String = "",
    //是否为刷新
    val isRefresh: Boolean = false,
    //是否为空
    val isEmpty: Boolean = false,
    //是否还有更多
    val hasMore: Boolean = false,
    //是第一页且没有数据
    val isFirstEmpty: Boolean = false,
    //登录已过期（首页请求的写法）
    val isFirstError: Boolean = false,
    //登录已过期
    val isNoLongerLogin: Boolean = false,
    //列表数据
    val listData: ArrayList<T> = arrayListOf()
) {
    //需要跳转登录页
    val toLogin: Boolean
        get() = isNoLongerLogin || isFirstError
}
