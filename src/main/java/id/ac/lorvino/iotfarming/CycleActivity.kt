/*
 * Lets the signed-in user start or end a planting cycle through the siklus.php endpoint. On create
 * it sends two requests at once: one for the plant catalogue that fills the spinner, and one for
 * the user's active cycle that picks which controls show. The details panel is filled from either
 * the selected catalogue entry or the active cycle record. Starting or harvesting posts an action
 * with the id_user from the "MySession" preferences, then closes the screen once the server
 * replies. Every request goes through one queue, and replies may arrive in either order.
 */
package id.ac.lorvino.iotfarming

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import id.ac.lorvino.iotfarming.api.ApiService
import org.json.JSONObject

class CycleActivity : AppCompatActivity() {

    lateinit var spinTanaman: Spinner
    lateinit var tvJudul: TextView
    lateinit var tvDetailSuhu: TextView
    lateinit var tvDetailHum: TextView
    lateinit var tvDetailTanah: TextView
    lateinit var tvDetailPH: TextView
    lateinit var tvDetailMasa: TextView
    lateinit var btnMulai: Button
    lateinit var btnPanen: Button
    lateinit var layoutInput: LinearLayout

    /**
     * Parallel lists: index i of listTanamanData is the record whose nama_tanaman sits at index i
     * of listNamaTanaman, so one spinner position indexes both.
     */
    val listTanamanData = ArrayList<JSONObject>()
    val listNamaTanaman = ArrayList<String>()

    /**
     * One endpoint serves every operation: GET query parameters pick the catalogue or the status
     * lookup, and the POST action field picks start or stop.
     */
    val urlSiklus = ApiService.BASE_URL + "siklus.php"

    lateinit var sharedPreferences: SharedPreferences

    // One queue for all of this screen's requests, stopped when the screen is destroyed.
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cycle)

        spinTanaman = findViewById(R.id.spinTanaman)
        tvJudul = findViewById(R.id.tvJudulHalaman)
        tvDetailSuhu = findViewById(R.id.tvDetailSuhu)
        tvDetailHum = findViewById(R.id.tvDetailHum)
        tvDetailTanah = findViewById(R.id.tvDetailTanah)
        tvDetailPH = findViewById(R.id.tvDetailPH)
        tvDetailMasa = findViewById(R.id.tvDetailMasa)
        btnMulai = findViewById(R.id.btnMulaiTanam)
        btnPanen = findViewById(R.id.btnPanen)

        // id_user is read from this file again on each request rather than being cached, and a
        // missing value falls back to "0".
        sharedPreferences = getSharedPreferences("MySession", Context.MODE_PRIVATE)

        // Neither request waits for the other, so the status reply may change visibility before or
        // after the spinner gets its adapter.
        loadListTanaman()

        cekStatusSaatIni()

        spinTanaman.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips callbacks that come before the catalogue has loaded, and those of the
                // hidden spinner while an active cycle shows its own details.
                if (listTanamanData.isNotEmpty() && spinTanaman.visibility == View.VISIBLE) {
                    tampilkanDetail(listTanamanData[position])
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnMulai.setOnClickListener { mulaiTanam() }
        btnPanen.setOnClickListener { konfirmasiPanen() }
    }

    override fun onDestroy() {
        super.onDestroy()
        requestQueue.stop()
    }

    /**
     * A reply whose status is "found" hides the spinner and start button, shows the harvest button
     * and fills the details from the cycle's data. Any other status brings back the selection
     * controls. A parse error or a network error leaves visibility as it was.
     */
    private fun cekStatusSaatIni() {
        // Ambil ID User dari Session
        val idUser = sharedPreferences.getString("id_user", "0")

        // Tambahkan parameter id_user ke URL
        val request = StringRequest(Request.Method.GET, "$urlSiklus?id_user=$idUser", { response ->
            try {
                val json = JSONObject(response)
                if (json.getString("status") == "found") {
                    val dataObj = json.getJSONObject("data")

                    spinTanaman.visibility = View.GONE
                    btnMulai.visibility = View.GONE
                    btnPanen.visibility = View.VISIBLE

                    tampilkanDetail(dataObj)
                } else {
                    spinTanaman.visibility = View.VISIBLE
                    btnMulai.visibility = View.VISIBLE
                    btnPanen.visibility = View.GONE
                }
            } catch (e: Exception) {}
        }, {})

        requestQueue.add(request)
    }

    /**
     * Both lists are cleared before refilling, so a repeated load replaces entries instead of
     * appending duplicates; the adapter wraps listNamaTanaman directly.
     */
    private fun loadListTanaman() {
        val request = StringRequest(Request.Method.GET, "$urlSiklus?action=list_tanaman", { response ->
            try {
                val json = JSONObject(response)
                val arr = json.getJSONArray("data")

                listTanamanData.clear()
                listNamaTanaman.clear()

                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    listTanamanData.add(item)
                    listNamaTanaman.add(item.getString("nama_tanaman"))
                }

                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listNamaTanaman)
                spinTanaman.adapter = adapter
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal memuat daftar tanaman", Toast.LENGTH_SHORT).show()
            }
        }, {
            Toast.makeText(this, "Gagal memuat daftar tanaman", Toast.LENGTH_SHORT).show()
        })

        requestQueue.add(request)
    }

    /**
     * Needs suhu_min, suhu_max, hum_udara_min, hum_udara_max, hum_tanah_min, ph_ideal and
     * masa_tanam in both catalogue entries and active-cycle data; org.json's getString throws
     * JSONException when a key is missing.
     */
    private fun tampilkanDetail(item: JSONObject) {
        tvDetailSuhu.text = "- Suhu Udara: ${item.getString("suhu_min")}°C - ${item.getString("suhu_max")}°C"
        tvDetailHum.text = "- Kelembaban: ${item.getString("hum_udara_min")}% - ${item.getString("hum_udara_max")}%"
        tvDetailTanah.text = "- Kel. Tanah: Min ${item.getString("hum_tanah_min")}%"
        tvDetailPH.text = "- pH Ideal: ${item.getString("ph_ideal")}"
        tvDetailMasa.text = "- Estimasi Panen: ${item.getString("masa_tanam")} Hari"
    }

    private fun mulaiTanam() {
        val pos = spinTanaman.selectedItemPosition
        // selectedItemPosition is -1 when the spinner has no selection, for example before the
        // catalogue has loaded.
        if (pos < 0) return

        val selectedData = listTanamanData[pos]
        val idTanaman = selectedData.getString("id_tanaman")
        val idUser = sharedPreferences.getString("id_user", "0")

        kirimDataKeServer("start", idUser, idTanaman)
    }

    /**
     * Harvesting needs confirmation, and it names only the user, sending the fixed plant id "0".
     */
    private fun konfirmasiPanen() {
        AlertDialog.Builder(this)
            .setTitle("Konfirmasi Panen")
            .setMessage("Apakah Anda yakin ingin mengakhiri siklus tanam ini? Data akan diarsipkan.")
            .setPositiveButton("YA, PANEN") { _, _ ->
                val idUser = sharedPreferences.getString("id_user", "0")
                kirimDataKeServer("stop", idUser, "0")
            }
            .setNegativeButton("Batal", null)
            .show()
    }

    /**
     * Sends action, id_user and id_tanaman as form fields through getParams, with a null idUser
     * becoming "0". The success message depends only on action, and the reply body is not read. A
     * network error keeps the screen open.
     */
    private fun kirimDataKeServer(action: String, idUser: String?, idTanaman: String) {
        val request = object : StringRequest(Method.POST, urlSiklus, { response ->
            if (action == "start") {
                Toast.makeText(this, "Selamat Menanam!", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Alhamdulillah, Panen Berhasil dicatat!", Toast.LENGTH_LONG).show()
            }
            // Closing after either action sends the user back to the previous screen rather than
            // refreshing this one.
            finish()
        }, {
            Toast.makeText(this, "Gagal memproses", Toast.LENGTH_SHORT).show()
        }) {
            override fun getParams(): MutableMap<String, String> {
                val p = HashMap<String, String>()
                p["action"] = action
                p["id_user"] = idUser ?: "0"
                p["id_tanaman"] = idTanaman
                return p
            }
        }
        requestQueue.add(request)
    }
}
