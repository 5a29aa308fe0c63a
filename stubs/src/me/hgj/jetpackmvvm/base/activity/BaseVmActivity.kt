// Stand-in for the JetpackMvvm library's BaseVmActivity (the library is not served here).
package me.hgj.jetpackmvvm.base.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import me.hgj.jetpackmvvm.base.viewModelClass
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * An activity that sets its layout, makes its view model from the type argument VM, then runs
 * initView and createObserver.
 */
abstract class BaseVmActivity<VM : BaseViewModel> : AppCompatActivity() {

    lateinit var mViewModel: VM

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun createObserver()

    abstract fun showLoading(message: String = "请求网络中...")

    abstract fun dismissLoading()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initDataBind()
        mViewModel = ViewModelProvider(this).get(viewModelClass<VM>(this))
        addLoadingObserve(mViewModel)
        initView(savedInstanceState)
        createObserver()
    }

    /** Sets the layout; the data binding activity binds it too. */
    open fun initDataBind() {
        setContentView(layoutId())
    }

    /** Shows and dismisses the loading dialog when these view models ask. */
    fun addLoadingObserve(vararg viewModels: BaseViewModel) {
        viewModels.forEach { viewModel ->
            viewModel.loadingChange.showDialog.observe(this) { showLoading(it) }
            viewModel.loadingChange.dismissDialog.observe(this) { dismissLoading() }
        }
    }
}
