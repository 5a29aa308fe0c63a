// Stand-in for the JetpackMvvm library's request and parseState extensions (the library is not served here).
package me.hgj.jetpackmvvm.ext

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import me.hgj.jetpackmvvm.base.activity.BaseVmActivity
import me.hgj.jetpackmvvm.base.fragment.BaseVmFragment
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.util.loge
import me.hgj.jetpackmvvm.network.AppException
import me.hgj.jetpackmvvm.network.BaseResponse
import me.hgj.jetpackmvvm.network.ExceptionHandle
import me.hgj.jetpackmvvm.state.ResultState
import me.hgj.jetpackmvvm.state.paresException
import me.hgj.jetpackmvvm.state.paresResult

/** Runs [block] and posts Loading (if [isShowDialog]), then Success or Error, to [resultState]. */
fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    resultState: MutableLiveData<ResultState<T>>,
    isShowDialog: Boolean = false,
    loadingMessage: String = "请求网络中..."
): Job = viewModelScope.launch {
    runCatching {
        if (isShowDialog) resultState.value = ResultState.onAppLoading(loadingMessage)
        block()
    }.onSuccess {
        paresResult(resultState, it)
    }.onFailure {
        it.message?.loge()
        paresException(resultState, it)
    }
}

/** Runs [block] with the screen's loading dialog (if [isShowDialog]); [success] gets the data, [error] the failure. */
fun <T> BaseViewModel.request(
    block: suspend () -> BaseResponse<T>,
    success: (T) -> Unit,
    error: (AppException) -> Unit = {},
    isShowDialog: Boolean = false,
    loadingMessage: String = "请求网络中..."
): Job = viewModelScope.launch {
    if (isShowDialog) loadingChange.showDialog.value = loadingMessage
    val response = runCatching { block() }
    if (isShowDialog) loadingChange.dismissDialog.value = false
    response.onSuccess {
        if (it.isSucces()) success(it.getResponseData())
        else error(AppException(it.getResponseCode(), it.getResponseMsg()))
    }.onFailure {
        it.message?.loge()
        error(ExceptionHandle.handleException(it))
    }
}

/** Hands a ResultState to its callback (the last lambda is onError); a screen shows its loading dialog while it loads. */
fun <T> BaseVmActivity<*>.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = resultState.dispatch(::showLoading, ::dismissLoading, onSuccess, onError)

fun <T> BaseVmFragment<*>.parseState(
    resultState: ResultState<T>,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = resultState.dispatch(::showLoading, ::dismissLoading, onSuccess, onError)

/** The same for a ResultState on its own, with no screen to show a loading dialog. */
fun <T> ResultState<T>.parseState(
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)? = null
) = dispatch({}, {}, onSuccess, onError)

private fun <T> ResultState<T>.dispatch(
    showLoading: (String) -> Unit,
    dismissLoading: () -> Unit,
    onSuccess: (T) -> Unit,
    onError: ((AppException) -> Unit)?
) {
    when (this) {
        is ResultState.Loading -> showLoading(loadingMessage)
        is ResultState.Success -> {
            dismissLoading()
            onSuccess(data)
        }
        is ResultState.Error -> {
            dismissLoading()
            onError?.invoke(error)
        }
    }
}
