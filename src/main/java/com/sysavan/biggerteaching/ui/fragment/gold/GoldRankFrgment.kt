/*
 * Shows a gold ranking of students with a local search box. Pull-to-refresh, the list footer and
 * an emptied search field all call the view model's getGlodRank. The observer numbers the returned
 * entries, keeps them in allStu and shows them. Typing filters allStu into searchResult without a
 * new request. After each load the current search text is set again, so the filter is reapplied to
 * the fresh list, and loadsir switches between success, empty and error views on both paths.
 */
package com.sysavan.biggerteaching.ui.fragment.gold

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.databinding.GoldRankLayoutBinding
import com.sysavan.biggerteaching.ui.adapter.glod.GoldRankAdapter
import com.sysavan.biggerteaching.viewmodel.home.RequestRankingViewModel
import com.kingja.loadsir.core.LoadService
import kotlinx.android.synthetic.main.gold_rank_layout.*
import me.hgj.jetpackmvvm.demo.app.base.BaseFragment
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.initFooter
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showEmpty
import me.hgj.jetpackmvvm.demo.app.ext.showError
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.demo.app.weight.recyclerview.DefineLoadMoreView
import razerdp.util.KeyboardUtils

class GoldRankFrgment : BaseFragment<RequestRankingViewModel, GoldRankLayoutBinding>() {
    /**
     * Footer returned by initFooter; it is assigned here but not read again in this class.
     */
    private var footView : DefineLoadMoreView?= null
    lateinit var loadsir: LoadService<Any>
    val adapter = GoldRankAdapter()
    /**
     * Reused on each keystroke and cleared before filling, so it only holds matches for the latest
     * text.
     */
    val searchResult: MutableList<GlodRankStudentBean> = ArrayList()
    /**
     * Full ranking from the latest load, the source that every search filters against.
     */
    val allStu: MutableList<GlodRankStudentBean> = ArrayList()
    override fun layoutId(): Int {
        return R.layout.gold_rank_layout
    }

    /**
     * Chooses the back behaviour: 1 finishes the host activity, while any other value, including
     * the default -1, pops the navigation stack.
     */
    var index = -1
    fun setIndex1(index: Int) {
        this.index = index
    }

    override fun initView(savedInstanceState: Bundle?) {
        KeyboardUtils.close(activity)
        // The retry callback is empty, so tapping the error view starts no reload by itself.
        loadsir = loadServiceInit(mDatabind.swipeRefresh) {

        }
        //初始化 swipeRefresh
        swipeRefresh.init {
            lazyLoadData()
        }
        //初始化 recyclerView
            mDatabind.recyclerView.init(LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false), adapter, true).let {
            footView = it.initFooter {
                //上拉加载时触发
                mViewModel.getGlodRank()
            }
        }
            // Clearing the text here also runs the watcher's empty-text branch below.
            mDatabind.delete.setOnClickListener {
                mDatabind.edit.setText("")
                loadsir.showSuccess()
                mDatabind.delete.visibility = View.INVISIBLE
                lazyLoadData()
            }
            mDatabind.back.setOnClickListener {
                if (1 == index){
                    activity?.finish()
                }else nav().navigateUp()
        }
            mDatabind.edit.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
                override fun afterTextChanged(s: Editable?) {
                    val sequence = s.toString()
                    // Empty text means no filter, so the full ranking is fetched again instead of
                    // being rebuilt from allStu.
                    if (!TextUtils.isEmpty(sequence)){
                        mDatabind.delete.visibility = View.VISIBLE
                        searchResult.clear()
                        for (bean in allStu) {
                            // Matching is case-sensitive on nickname or phones, over the full
                            // ranking, whatever an earlier search shows.
                            if (bean.nickname.contains(sequence) || bean.phones.contains(sequence))
                                searchResult.add(bean)
                        }
                        // When nothing matches, the empty view is shown but the adapter keeps
                        // whatever data it had before.
                        if (searchResult.size == 0){
                            loadsir.showEmpty()
                        }else{
                            loadsir.showSuccess()
                            adapter.replaceData(searchResult)
                        }
                    }else{
                        loadsir.showSuccess()
                        lazyLoadData()
                    }
                }

            })
    }

    override fun lazyLoadData() {
       mViewModel.getGlodRank()
    }
    override fun createObserver() {
        mViewModel.glodrankingData.observe(viewLifecycleOwner) { value ->
            value?.let { resultState ->
                swipeRefresh.isRefreshing = false
                parseState(resultState, {
                    // Numbering runs on the full list before any filter, so a match keeps its
                    // rank: the third student returned stays 3 even when shown alone.
                    if (it.size == 0)loadsir.showEmpty()
                    else{
                        loadsir.showSuccess()
                        var index = 1
                        for (enities in it) {
                            enities.position = index++
                        }
                    }
                    allStu.clear()
                    allStu.addAll(it)
                    adapter.replaceData(it)
                    // Setting the same text again fires afterTextChanged, which reapplies the
                    // search to the new allStu; the cursor is then moved to the end so typing
                    // continues where it left off.
                    val key = mDatabind.edit.text.toString()
                    if (!TextUtils.isEmpty(key)) {
                        mDatabind.edit.setText(key)
                        mDatabind.edit.setSelection(key.length)
                    }
                }, {
                    // On failure the error view is shown, the error's message is displayed and its
                    // code is passed to dealErrorCode.
                    loadsir.showError()
                    showMessage(it.message.toString())
                    dealErrorCode(it.errCode)
                })
            }
        }
    }


}
