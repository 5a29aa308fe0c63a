// Stand-in for the JetpackMvvm library's ResultState and its parsing helpers (the library is not served here).
package me.hgj.jetpackmvvm.state

import androidx.lifecycle.MutableLiveData
import me.hgj.jetpackmvvm.network.AppException
import me.hgj.jetpackmvvm.network.BaseResponse
import me.hgj.jetpackmvvm.network.ExceptionHandle

/** The state of a request a screen observes: loading, its data, or its failure. */
sealed class ResultState<out T> {
    companion object {
        fun <T> onAppSuccess(data: T): ResultState<T> = Success(data)
        fun <T> onAppLoading(loadingMessage: String): ResultState<T> = Loading(loadingMessage)
        fun <T> onAppError(error: AppException): ResultState<T> = Error(error)
    }

    data class Loading(val loadingMessage: String) : ResultState<Nothing>()
    data class Success<out T>(val data: T) : ResultState<T>()
    data class Error(val error: AppException) : ResultState<Nothing>()
}

/** Success with the data when the server says so, else Error with its code and message. */
fun <T> paresResult(state: MutableLiveData<ResultState<T>>, result: BaseResponse<T>) {
    state.value = if (result.isSucces()) ResultState.onAppSuccess(result.getResponseData())
    else ResultState.onAppError(AppException(result.getResponseCode(), result.getResponseMsg()))
}

fun <T> paresException(state: MutableLiveData<ResultState<T>>, e: Throwable) {
    state.value = ResultState.onAppError(ExceptionHandle.handleException(e))
}
