// Stand-in for the JetpackMvvm library's BaseVmFragment (the library is not served here).
package me.hgj.jetpackmvvm.base.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import me.hgj.jetpackmvvm.base.viewModelClass
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/**
 * A fragment that inflates its layout, makes its view model from the type argument VM, runs
 * initView, createObserver and initData, and lazyLoadData once, lazyLoadTime() ms after it is
 * first resumed.
 */
abstract class BaseVmFragment<VM : BaseViewModel> : Fragment() {

    private val handler = Handler(Looper.getMainLooper())
    private val lazyLoad = Runnable { lazyLoadData() }
    private var isFirst = true

    lateinit var mViewModel: VM

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    abstract fun lazyLoadData()

    abstract fun createObserver()

    abstract fun showLoading(message: String = "请求网络中...")

    abstract fun dismissLoading()

    open fun initData() {}

    open fun lazyLoadTime(): Long = 300

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isFirst = true
        mViewModel = ViewModelProvider(this).get(viewModelClass<VM>(this))
        initView(savedInstanceState)
        createObserver()
        addLoadingObserve(mViewModel)
        initData()
    }

    override fun onResume() {
        super.onResume()
        if (isFirst) {
            isFirst = false
            handler.postDelayed(lazyLoad, lazyLoadTime())
        }
    }

    override fun onDestroyView() {
        handler.removeCallbacks(lazyLoad)
        super.onDestroyView()
    }

    /** Shows and dismisses the loading dialog when these view models ask. */
    fun addLoadingObserve(vararg viewModels: BaseViewModel) {
        viewModels.forEach { viewModel ->
            viewModel.loadingChange.showDialog.observe(viewLifecycleOwner) { showLoading(it) }
            viewModel.loadingChange.dismissDialog.observe(viewLifecycleOwner) { dismissLoading() }
        }
    }
}
