/*
 * Screen for handing out coins to students. It loads a ranking list through the view model, shows
 * it in a selectable list with a local search filter, and sends a coin grant for the chosen
 * students. Loaded data lands in allStu, the search copies matches into searchResult, and item
 * taps toggle isSelect on the entries in allStu. The send button gathers the selected entries into
 * selectStu, opens FfGlodPopup and posts their ids through sendCoins. The sendCoinsData observer
 * then reads selectStu and ffCoinsNum to show the result, so both must stay unchanged until the
 * response arrives.
 */
package com.sysavan.biggerteaching.ui.ac.gdx

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.databinding.FfGlodLayoutBinding
import com.sysavan.biggerteaching.ui.adapter.glod.FfGoldAdapter
import com.sysavan.biggerteaching.ui.fragment.gold.GoldRankingActivity
import com.sysavan.biggerteaching.ui.popup.CoinOutPopup
import com.sysavan.biggerteaching.ui.popup.FfGlodPopup
import com.sysavan.biggerteaching.util.DoubleClickHelper
import com.sysavan.biggerteaching.viewmodel.home.RequestRankingViewModel
import com.google.gson.Gson
import com.kingja.loadsir.core.LoadService
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity
import me.hgj.jetpackmvvm.demo.app.ext.init
import me.hgj.jetpackmvvm.demo.app.ext.initFooter
import me.hgj.jetpackmvvm.demo.app.ext.loadServiceInit
import me.hgj.jetpackmvvm.demo.app.ext.showEmpty
import me.hgj.jetpackmvvm.demo.app.ext.showError
import me.hgj.jetpackmvvm.demo.app.ext.showMessage
import me.hgj.jetpackmvvm.demo.app.weight.recyclerview.DefineLoadMoreView
import me.hgj.jetpackmvvm.ext.parseState
import me.hgj.jetpackmvvm.state.ResultState
import razerdp.util.KeyboardUtils

class FFGlodActivity : BaseActivity<RequestRankingViewModel, FfGlodLayoutBinding>() {

    lateinit var loadsir: LoadService<Any>
    private var footView: DefineLoadMoreView? = null
    val adapter: FfGoldAdapter = FfGoldAdapter()

    //定义并初始化搜索结果的list
    val searchResult: MutableList<GlodRankStudentBean> = mutableListOf()
    /**
     * Current search text, kept so that a reload can reapply the same filter.
     */
    var k: String = ""

    /**
     * Filled only when the send button is pressed, and read again by the sendCoinsData observer to
     * build the list of student names.
     */
    val selectStu = mutableListOf<GlodRankStudentBean>()
    val allStu = mutableListOf<GlodRankStudentBean>()
    /**
     * Amount chosen in the popup, passed on to GdxPlayActivity after a successful grant.
     */
    var ffCoinsNum = 0

    override fun layoutId(): Int = R.layout.ff_glod_layout

    override fun initView(savedInstanceState: Bundle?) {
        KeyboardUtils.close(this)
        loadsir = loadServiceInit(mDatabind.swipeRefresh) {
        }
        // A pull to refresh resets the selection label to zero and then reloads the whole list.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).init {
            mDatabind.num.setText("已选 0人")
            LoadData()
        }

        mDatabind.recyclerView.init(
            LinearLayoutManager(this, RecyclerView.VERTICAL, false),
            adapter,
            true,
        ).let {//初始化FooterView
            // Load more calls the same getGlodRank as a refresh, so the observer replaces the
            // whole list rather than appending to it.
            footView = it.initFooter {
                mDatabind.num.setText("已选 0人")
                mViewModel.getGlodRank()
            }
        }

        mDatabind.delete.setOnClickListener {
            mDatabind.edit.setText("")
            mDatabind.delete.visibility = View.INVISIBLE

            // Clearing the search restores the full list.
            adapter.replaceData(allStu)
        }

        mDatabind.coinRanking.setOnClickListener {
            startActivity(Intent(this,GoldRankingActivity::class.java))
        }

        adapter.let {
            // Selection is toggled by id rather than by position, because the position refers to
            // the adapter's current data, which may be the filtered list.
            it.setOnItemClickListener { adapter, view, position ->
                calculateSelect((adapter.data[position] as GlodRankStudentBean).id)
            }
        }

        mDatabind.edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                i: Int,
                i1: Int,
                i2: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable?) {
                k = editable.toString()

                // Matching is a substring test on nickname or phones. For example, k = "13" keeps
                // every student whose phones contains "13". With no matches the empty state is
                // shown and the adapter keeps its previous data.
                if (!TextUtils.isEmpty(k)) {
                    //搜索状态时显示x的控件-点击x清除搜索关键字的控件
                    mDatabind.delete.visibility = View.VISIBLE

                    searchResult.clear()

                    allStu.forEach {
                        if (it.nickname.contains(k) || it.phones.contains(k)) {
                            searchResult.add(it)
                        }
                    }
                    if (searchResult.size==0){
                        loadsir.showEmpty()
                    }else{
                        loadsir.showSuccess()
                        adapter.replaceData(searchResult)
                    }
                } else {
                    loadsir.showSuccess()

                    adapter.replaceData(allStu)
                }
            }
        })

        LoadData()
        DoubleClickHelper.click(mDatabind.ff) {
            selectStu.clear()
            // Only entries in adapter.data are scanned, so while a search is active, selected
            // students hidden by the filter are not sent.
            adapter.data.forEach {
                if (it.isSelect) {
                    selectStu.add(it)
                }
            }
            if (selectStu.size==0){
                Toast.makeText(this,"请选择发放学生",Toast.LENGTH_SHORT).show()
            }else{
                // Ids are sent as strings, so Gson serializes them as a JSON array such as
                // ["3","7"].
                val ids = mutableListOf<String>()


                selectStu.forEach {
                    ids.add(it.id.toString())
                }

                val ffallPopup =
                    FfGlodPopup(this, selectStu)
                ffallPopup.setPopupGravity(Gravity.CENTER).setOutSideDismiss(false)
                // The amount is stored before the request so that the success branch can pass it
                // to the next screen.
                ffallPopup.setOnClick { coins ->
                    ffCoinsNum = coins
                    val content = Gson().toJson(ids)
                    val requetbody =
                        RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), content)
                    mViewModel.sendCoins(coins, requetbody)
                }
                ffallPopup.showPopupWindow()
            }
        }

        mDatabind.back.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Flips isSelect on every allStu entry with this id, then recounts over all of allStu. The
     * label therefore also counts selections hidden by the current search. notifyDataSetChanged
     * redraws whichever list is showing.
     */
    private fun calculateSelect(stuId: Int) {
        allStu.forEach {
            if (it.id == stuId) {
                it.isSelect = !it.isSelect
            }
        }

        var num = 0
        allStu.forEach {
            if (it.isSelect) {
                num++
            }
        }

        mDatabind.num.setText("已选$num 人")
        adapter.notifyDataSetChanged()
    }

    fun LoadData() {
        mViewModel.getGlodRank()
    }

    override fun createObserver() {
        mViewModel.glodrankingData.observe(this) { resultState ->
            resultState ?: return@observe
            // Stops the refresh spinner for any result, whether it is a success or an error.
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            parseState(resultState, {

                // Positions are 1-based ranks, so index 0 gets position 1 and index 4 gets
                // position 5.
                if (it.size == 0) {
                    loadsir.showEmpty()
                } else {
                    loadsir.showSuccess()
                    it.forEachIndexed { indexOfFirst, _ ->
                        it[indexOfFirst].position = indexOfFirst + 1
                    }
                }
                allStu.clear()
                allStu.addAll(it)
                adapter.replaceData(allStu)
                // Setting the text again fires afterTextChanged, which reapplies the saved filter
                // to the freshly loaded allStu. setSelection puts the cursor at the end of the
                // text.
                if (!TextUtils.isEmpty(k)) {
                    mDatabind.edit.setText(k)
                    mDatabind.edit.setSelection(k.length)
                }
            }, {
                loadsir.showError()
                showMessage(it.message.toString())
                dealErrorCode(it.errCode)
            })
        }
        mViewModel.sendCoinsData.observe(this) { resultState ->
            resultState ?: return@observe
            findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false

            when (resultState) {
                is ResultState.Loading -> {
                    showLoading(resultState.loadingMessage)
                }
                is ResultState.Error -> {
                    dismissLoading()
                    // Joins the selected nicknames with "、", with no separator after the last one.
                    // For example, A, B and C become "A、B、C". The result is shown as the tip of
                    // CoinOutPopup.
                    var stuname = ""
                    selectStu.forEachIndexed { index, t ->
                        stuname = if (index < selectStu.size - 1) {
                            stuname + t.nickname + "、"
                        } else {
                            stuname + t.nickname
                        }
                    }
                    val ffCoinsAllSuc =
                        CoinOutPopup(this)
                    ffCoinsAllSuc.setTip(stuname)
                    ffCoinsAllSuc.setPopupGravity(Gravity.CENTER).showPopupWindow()
                }
                is ResultState.Success -> {
                    dismissLoading()
                    var stuname = ""
                    selectStu.forEachIndexed { index, t ->
                        stuname = if (index < selectStu.size - 1) {
                            stuname + t.nickname + "、"
                        }else{
                            stuname + t.nickname
                        }
                    }

                    // On success, the names and the amount go to GdxPlayActivity, the label is
                    // reset and the list is reloaded.
                    val intent = Intent(this, GdxPlayActivity::class.java)
                    intent.putExtra("stus", stuname)
                    intent.putExtra("glodnum", ffCoinsNum)
                    startActivity(intent)
                    mDatabind.num.setText("已选 0人")
                    LoadData()
                }
            }
        }
    }
}
