/*
 * Builds one Retrofit client with Gson conversion from BASE_URL and declares the server's PHP
 * endpoints. GET calls send their arguments as query parameters and POST calls send them as form
 * fields. All calls return Call objects that the screens enqueue.
 */
package id.ac.lorvino.iotfarming.api

import id.ac.lorvino.iotfarming.model.JadwalResponse
import id.ac.lorvino.iotfarming.model.ResponseModel
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

object ApiService {
    // Satu alamat dasar untuk semua panggilan server (Retrofit dan siklus.php); sebuah run
    // mengarahkannya ke mesin ini sebelum layar pertama dibuka.
    var BASE_URL = "https://iot.example/api/"

    /**
     * by lazy reads BASE_URL only on the first access to endpoint, so a later change to BASE_URL
     * does not affect this client. Retrofit also rejects a base URL that does not end in a slash.
     */
    val endpoint: ApiEndpoint by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiEndpoint::class.java)
    }
}

interface ApiEndpoint {
    @GET("get_user.php")
    fun getUser(@Query("id_user") userId: String): Call<ResponseModel>

    @FormUrlEncoded
    @POST("update_relay.php")
    fun updateRelay(
        @Field("id_user") userId: String,
        @Field("value") value: String,
        @Field("field") fieldName: String
    ): Call<ResponseModel>

    @FormUrlEncoded
    @POST("login.php")
    fun login(@Field("username") username: String, @Field("password") password: String): Call<ResponseModel>

    @GET("jadwal.php")
    fun getJadwal(@Query("id_user") userId: String): Call<JadwalResponse>

    /**
     * The row is picked by the schedule's own id, not by the user id.
     */
    @FormUrlEncoded
    @POST("hapus_jadwal.php")
    fun hapusJadwal(@Field("id") id: String): Call<ResponseModel>
}
