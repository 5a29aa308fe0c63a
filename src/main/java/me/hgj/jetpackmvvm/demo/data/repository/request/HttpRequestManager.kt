package me.hgj.jetpackmvvm.demo.data.repository.request

import com.sysavan.biggerteaching.data.bean.ApiPagerResponse
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.data.bean.home.ExaminationPaperBean
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem
import com.sysavan.biggerteaching.data.model.ApiResponse
import com.sysavan.biggerteaching.data.ranking.RankingListBean
import com.sysavan.biggerteaching.data.ranking.StudentDoHomeworkRankBean
import me.hgj.jetpackmvvm.demo.app.network.apiBugService
import me.hgj.jetpackmvvm.demo.app.network.apiService
import me.hgj.jetpackmvvm.demo.app.util.CacheUtil
import okhttp3.RequestBody

val httpRequestCoroutine: HttpRequestManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HttpRequestManager() }

/**
 * 处理协程的请求类: the requests made for the logged-in teacher, each with the uid and loginCode
 * of the cached UserToken (none cached: uid 0 and an empty code, which the server refuses with -1).
 */
class HttpRequestManager {

    private val uid: Int
        get() = CacheUtil.getUser()?.userId ?: 0

    private val loginCode: String
        get() = CacheUtil.getUser()?.loginCode ?: ""

    /** 书籍（资源）列表, one page of the children of [parentId] */
    suspend fun getBookResources(parentId: Int, currentPage: Int, pageSize: Int): ApiResponse<ApiPagerResponse<HomeBookBeanItem>> =
        apiService.getDpBook(uid, loginCode, parentId, currentPage, pageSize)

    /** 最后一级资源列表 */
    suspend fun getBookLastResources(parentId: Int, currentPage: Int, pageSize: Int): ApiResponse<ApiPagerResponse<HomeBookResourceItem>> =
        apiService.getLastResourceBook(uid, loginCode, parentId, currentPage, pageSize)

    /** 资源详情 (pictures, audio, video, engine piece, listening page) of a book */
    suspend fun getExamination(bookId: Int): ApiResponse<List<ExaminationPaperBean>> =
        apiService.getDpResouce(uid, loginCode, bookId)

    /** 试卷的全部题目 */
    suspend fun getExaminationAllData(bookId: Int): ApiResponse<List<ExaminationPaperBean>> =
        apiService.getDpExamination(uid, loginCode, bookId)

    suspend fun getUserMatch(startDate: String, endDate: String): ApiResponse<MutableList<RankingListBean>> =
        apiService.getUserMatch(uid, loginCode, startDate, endDate)

    suspend fun getTeacherLatelyUserMatch(startDate: String, endDate: String): ApiResponse<MutableList<RankingListBean>> =
        apiService.getTeacherLatelyUserMatch(uid, loginCode, startDate, endDate)

    suspend fun getStudentTaskRanking(startDate: String, endDate: String): ApiResponse<MutableList<StudentDoHomeworkRankBean>> =
        apiService.getStudentTaskRanking(uid, loginCode, startDate, endDate)

    suspend fun getUserCoinsRanking(): ApiResponse<MutableList<GlodRankStudentBean>> =
        apiService.getUserCoinsRanking(uid, loginCode)

    suspend fun getUserList(): ApiResponse<MutableList<GlodRankStudentBean>> =
        apiService.getUserList(uid, loginCode)

    /** 发放金币: [coins] to each student whose id is in the JSON array [json] */
    suspend fun sendCoins(coins: Int, record: String, json: RequestBody): ApiResponse<Any> =
        apiService.sendCoins(uid, loginCode, record, coins, json)

    /** 上传崩溃日志 (on the bug server) */
    suspend fun uploadBug(
        deviceBrand: String, deviceModel: String, systemVersion: String, systemType: Int, errorType: Int,
        appVersion: String, status: Int, type: Int, record: String
    ): ApiResponse<Any> = apiBugService.addAppBug(
        uid, loginCode, deviceBrand, deviceModel, systemVersion, systemType, errorType, appVersion, status, type, record
    )
}
