/*
 * Declares the Retrofit endpoints the app calls. Each is a suspend function whose annotations give
 * the HTTP method, the relative path and the query, form or body parameters. Its result is parsed
 * into an ApiResponse wrapper by the Gson converter that NetworkApi installs. NetworkApiKt binds
 * this same interface twice, once to SERVER_URL and once to BUG_URL, and each path resolves
 * against the base URL of the proxy it is called on. Most calls identify the caller by uid and
 * loginCode values.
 */
package me.hgj.jetpackmvvm.demo.app.network

import com.sysavan.biggerteaching.data.bean.ApiPagerResponse
import com.sysavan.biggerteaching.data.bean.AppVersion
import com.sysavan.biggerteaching.data.bean.UserInfo
import com.sysavan.biggerteaching.data.bean.UserToken
import com.sysavan.biggerteaching.data.bean.glod.GlodRankStudentBean
import com.sysavan.biggerteaching.data.bean.home.ExaminationPaperBean
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem
import com.sysavan.biggerteaching.data.model.ApiResponse
import com.sysavan.biggerteaching.data.ranking.RankingListBean
import com.sysavan.biggerteaching.data.ranking.StudentDoHomeworkRankBean
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

    /**
     * The companion holds compile-time constants, so callers read them as ApiService.SERVER_URL
     * without any proxy instance.
     */
    companion object {
        const val SERVER_URL1 = "https://wanandroid.com/"

        /**
         * This is the base URL for apiService. Retrofit requires a base URL that ends in "/", and
         * relative paths such as "user/login?" are appended after "dp/", giving
         * ".../hbjpt/dp/user/login".
         */
        const val SERVER_URL = "https://www.teaching.example/hbjpt/dp/"

        /**
         * This is the base URL for apiBugService. The same relative path resolves under "tch/"
         * here instead of "dp/", so addAppBug sent through that proxy reaches
         * ".../hbjpt/tch/advertisement/addAppBug".
         */
        const val BUG_URL = "https://www.teaching.example/hbjpt/tch/"

        const val RESOURCES_PATH = "http://file.teaching.example/hbjpt/"

        const val DT_URL = "http://m.teaching.example/#/score"
    }


    /**
     * 密码登录
     * @param phone 手机号
     * @param password 密码
     */
    @FormUrlEncoded
    @POST("user/login?")
    suspend fun login(
        @Field("phone") phone: String,
        @Field("password") password: String
    ): ApiResponse<UserToken>

    /**
     * Sends username, password and repassword as form fields. The result type is ApiResponse<Any>,
     * so Gson fills the data with generic maps, lists, strings or doubles instead of a typed bean.
     */
    @FormUrlEncoded
    @POST("user/register")
    suspend fun register(
        @Field("username") username: String,
        @Field("password") pwd: String,
        @Field("repassword") rpwd: String
    ): ApiResponse<Any>

    /**
     * 获取版本更新信息
     */
    @GET("user/getSsDpVersionUp?")
    suspend fun getSsDpVersionUp(): ApiResponse<AppVersion>

    /**
     * 分页获取书籍列表
     */
    @GET("book/getDpBook?")
    suspend fun getDpBook(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("parentId") parentId: Int,
        @Query("currentPage") currentPage: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<ApiPagerResponse<HomeBookBeanItem>>

    /**
     * 获取书籍的答案列表
     */
    @GET("book/getDpAnswer?")
    suspend fun getDpExamination(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("bookId") bookId: Int
    ): ApiResponse<List<ExaminationPaperBean>>

    /**
     * 获取书籍的资源列表
     */
    @GET("resource/getDpResouce?")
    suspend fun getDpResouce(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("bookId") bookId: Int
    ): ApiResponse<List<ExaminationPaperBean>>

    /**
     * 分页获取资源书籍列表
     */
    @GET("book/getDpBook?")
    suspend fun getLastResourceBook(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("parentId") parentId: Int,
        @Query("currentPage") currentPage: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<ApiPagerResponse<HomeBookResourceItem>>

    /**
     * 获取教师信息
     */
    @GET("user/getTeacherInfo?")
    suspend fun getTeacherInfo(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String
    ): ApiResponse<UserInfo>

    /**
     * 发放金币，请求体为 json
     */
    @Headers("Content-Type: application/json", "Accept: application/json")
    @POST("coins/sendCoins?")
    suspend fun sendCoins(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("record") record: String,
        @Query("count") coins: Int,
        @Body json: RequestBody
    ): ApiResponse<Any>


    /**
     * 积分
     */
    @GET("coins/getUserList?")
    suspend fun getUserList(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String
    ): ApiResponse<MutableList<GlodRankStudentBean>>

    /**
     * 积分
     */
    @GET("coins/getUserCoinsRanking?")
    suspend fun getUserCoinsRanking(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String
    ): ApiResponse<MutableList<GlodRankStudentBean>>

    /**
     * 获取学生做作业排行
     */
    @GET("user/getStudentTaskRanking?")
    suspend fun getStudentTaskRanking(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): ApiResponse<MutableList<StudentDoHomeworkRankBean>>

    /**
     * 最近高表现-星期获取历史信息
     */
    @GET("user/getTeacherLatelyUserMatch?")
    suspend fun getTeacherLatelyUserMatch(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): ApiResponse<MutableList<RankingListBean>>


    /**
     * 获取学生近期匹配图片
     */
    @GET("user/getUserMatch?")
    suspend fun getUserMatch(
        @Query("uid") uid: Int,
        @Query("loginCode") loginCode: String,
        @Query("startDate") startDate: String,
        @Query("endDate") endDate: String
    ): ApiResponse<MutableList<RankingListBean>>

    /**
     * 上报应用错误信息
     */
    @FormUrlEncoded
    @POST("advertisement/addAppBug?")
    suspend fun addAppBug(
        @Field("uid") uid: Int?,
        @Field("loginCode") loginCode: String,
        @Field("deviceBrand") deviceBrand: String,
        @Field("deviceModel") deviceModel: String,
        @Field("systemVersion") systemVersion: String,
        @Field("systemType") systemType: Int?,
        @Field("errorType") errorType: Int?,
        @Field("appVersion") appVersion: String,
        @Field("status") status: Int?,
        @Field("type") type: Int?,
        @Field("record") record: String,
    ): ApiResponse<Any>
}
