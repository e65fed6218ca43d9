/*
 * Takes the user id from the session and shows that user's schedules in a RecyclerView backed by
 * one shared list. After each delete it reloads the whole list from the server instead of removing
 * the row locally. A row's delete action goes to hapusJadwal, then the server, then loadJadwal,
 * then the list refill and notifyDataSetChanged.
 */
package id.ac.lorvino.iotfarming

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.ac.lorvino.iotfarming.api.ApiService
import id.ac.lorvino.iotfarming.model.JadwalResponse
import id.ac.lorvino.iotfarming.model.ResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Daftar jadwal milik user yang masuk; hapus satu jadwal lewat id-nya di server. */
class ScheduleActivity : AppCompatActivity() {

    /**
     * JadwalAdapter gets this same list object, so loadJadwal changes it in place and then
     * notifies the adapter.
     */
    private val listJadwal = ArrayList<Jadwal>()
    /**
     * It is set in onCreate before loadJadwal starts, so the network callbacks can always use it.
     */
    private lateinit var adapter: JadwalAdapter
    private var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        // With no session this stays an empty string, and requests are still sent with that empty
        // id.
        userId = getSharedPreferences("MySession", MODE_PRIVATE).getString("id_user", "") ?: ""

        // The adapter calls this lambda with the id of the row whose delete action was used.
        adapter = JadwalAdapter(listJadwal) { id -> hapusJadwal(id) }
        val rvJadwal = findViewById<RecyclerView>(R.id.rvJadwal)
        rvJadwal.layoutManager = LinearLayoutManager(this)
        rvJadwal.adapter = adapter

        loadJadwal()
    }

    private fun loadJadwal() {
        ApiService.endpoint.getJadwal(userId).enqueue(object : Callback<JadwalResponse> {
            override fun onResponse(call: Call<JadwalResponse>, response: Response<JadwalResponse>) {
                // Adapter tidak pernah mengubah listJadwal sendiri, jadi daftar diisi ulang di sini
                listJadwal.clear()
                // A null body, as on an HTTP error reply, or null data leaves the list empty, so a
                // failed load shows no rows instead of the old ones.
                listJadwal.addAll(response.body()?.data ?: emptyList())
                // Every row is redrawn, since the new list may differ from the old one anywhere.
                adapter.notifyDataSetChanged()
            }
            override fun onFailure(call: Call<JadwalResponse>, t: Throwable) {
                Toast.makeText(this@ScheduleActivity, "Gagal memuat jadwal", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun hapusJadwal(id: String) {
        ApiService.endpoint.hapusJadwal(id).enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                // The list is reloaded after any reply, even one with an error status, so the
                // screen shows the server's state after each attempt.
                loadJadwal()
            }
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                // Only transport failures reach this point, and the current rows are left as they
                // were.
                Toast.makeText(this@ScheduleActivity, "Gagal menghapus jadwal", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
