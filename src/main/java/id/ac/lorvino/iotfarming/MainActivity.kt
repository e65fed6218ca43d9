/*
 * Shows the logged-in user's sensor readings, checks them against the active planting cycle's
 * targets, and drives three relay switches. On resume a handler loop polls the user record through
 * Retrofit every 3 seconds, and one Volley request loads the cycle targets. Pausing stops the
 * loop. Turning a switch on opens a duration dialog, and the chosen option writes the relay to the
 * server and can start a local countdown. Polls copy the server's relay values back onto the
 * switches unless a relay write overlapped that poll. Switch listeners are detached while code
 * sets a switch and attached again afterwards, and out-of-range readings can raise a notification
 * at most once a minute.
 */
package id.ac.lorvino.iotfarming

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import id.ac.lorvino.iotfarming.api.ApiService
import id.ac.lorvino.iotfarming.model.ResponseModel

import org.json.JSONObject

import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {

    private lateinit var tvUser: TextView
    private lateinit var tvEmail: TextView
    private lateinit var tvSuhu: TextView
    private lateinit var tvHumUdara: TextView
    private lateinit var tvHumTanah: TextView
    private lateinit var tvReadingTime: TextView
    private lateinit var tvPh: TextView
    private lateinit var tvN: TextView
    private lateinit var tvP: TextView
    private lateinit var tvK: TextView

    private lateinit var switch1: Switch
    private lateinit var switch2: Switch
    private lateinit var switch3: Switch

    private lateinit var tvTimer1: TextView
    private lateinit var tvTimer2: TextView
    private lateinit var tvTimer3: TextView

    /**
     * One countdown per relay index 1 to 3, and stopTimer cancels it through these fields. Each
     * stays null until that relay first runs on a timer.
     */
    private var timer1: CountDownTimer? = null
    private var timer2: CountDownTimer? = null
    private var timer3: CountDownTimer? = null

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again, so a single post keeps the poll going every 3000 ms until
     * removeCallbacks clears it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshUserData()
            refreshHandler.postDelayed(this, 3000)
        }
    }

    private var userId: String = ""
    /**
     * Until a cycle loads, temperature and air humidity accept 0 to 100, soil humidity has no
     * lower limit and a pH target of 0 turns the pH check off. The temperature alert also needs
     * targetSuhuMax below 100, so these defaults never raise a notification.
     */
    var targetSuhuMin = 0.0
    var targetSuhuMax = 100.0
    var targetHumMin = 0.0
    var targetHumMax = 100.0
    var targetTanahMin = 0.0
    var targetPH = 0.0

    lateinit var tvInfoTanaman: TextView
    lateinit var tvInfoHST: TextView
    lateinit var btnAturSiklus: Button
    /**
     * The same id is used when the channel is created and when each notification is built.
     */
    private val CHANNEL_ID = "warning_channel"
    /**
     * Time of the last alert that passed the cooldown, in epoch milliseconds, compared against the
     * 60000 ms window.
     */
    private var lastAlertTime = 0L
    private val ALERT_COOLDOWN = 60000L

    // One queue for the cycle status requests of this screen, stopped when it is destroyed.
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // Relay writes still waiting for their reply, and writes answered so far. A poll that was on
    // its way while a write was pending or answered may carry the old relay value.
    private var relayTertunda = 0
    private var relayTerjawab = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvUser = findViewById(R.id.tvUsernameProfile)
        tvEmail = findViewById(R.id.tvEmailProfile)
        tvReadingTime = findViewById(R.id.tvReadingTime)

        tvSuhu = findViewById(R.id.tvSuhu)
        tvHumUdara = findViewById(R.id.tvHumUdara)
        tvHumTanah = findViewById(R.id.tvHumTanah)
        tvPh = findViewById(R.id.tvPh)
        tvN = findViewById(R.id.tvN)
        tvP = findViewById(R.id.tvP)
        tvK = findViewById(R.id.tvK)

        switch1 = findViewById(R.id.switchRelay1)
        switch2 = findViewById(R.id.switchRelay2)
        switch3 = findViewById(R.id.switchRelay3)

        tvTimer1 = findViewById(R.id.tvTimer1)
        tvTimer2 = findViewById(R.id.tvTimer2)
        tvTimer3 = findViewById(R.id.tvTimer3)

        val btnLogout = findViewById<Button>(R.id.btnLogoutMain)

        // The session id is required by every request. When it is empty the screen logs out and
        // returns before any listener is set, and finish() inside onCreate skips onResume, so
        // polling never starts.
        val prefs = getSharedPreferences("MySession", MODE_PRIVATE)
        userId = prefs.getString("id_user", "") ?: ""

        if (userId.isEmpty()) {
            logout()
            return
        }

        btnLogout.setOnClickListener { logout() }

        // Index 1 to 3 selects the timer slot and label, and the field name is the relay column
        // sent to the server.
        setupSwitchLogic(switch1, 1, "relay1")
        setupSwitchLogic(switch2, 2, "relay2")
        setupSwitchLogic(switch3, 3, "relay3")

        val btnJadwal = findViewById<Button>(R.id.btnGoToSchedule)
        btnJadwal.setOnClickListener {
            val intent = Intent(this, ScheduleActivity::class.java)
            startActivity(intent)
        }

        tvInfoTanaman = findViewById(R.id.tvInfoTanaman)
        tvInfoHST = findViewById(R.id.tvInfoHST)
        btnAturSiklus = findViewById(R.id.btnAturSiklus)

        btnAturSiklus.setOnClickListener {
            val intent = Intent(this, CycleActivity::class.java)
            startActivity(intent)
        }

        // The channel has to exist before sendNotification posts on CHANNEL_ID.
        createNotificationChannel()
        askNotificationPermission()
    }

    private fun createNotificationChannel() {
        // Notifikasi di Android 8.0 ke atas harus pakai Channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "Peringatan Sensor"
            val descriptionText = "Notifikasi untuk suhu/kelembaban kritis"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                description = descriptionText
                enableVibration(true)
            }
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun askNotificationPermission() {
        // Untuk Android 13 (Tiramisu) ke atas, wajib minta izin
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // If the user denies this, sendNotification later returns without posting.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }
    }

    private fun sendNotification(title: String, message: String) {
        val currentTime = System.currentTimeMillis()
        // The cooldown is checked and stamped before the permission check, so a blocked alert
        // still starts a new window. Example: an alert at t=0 posts, one at t=30000 is dropped,
        // and one at t=60000 passes because 60000 is not below 60000.
        if (currentTime - lastAlertTime < ALERT_COOLDOWN) {
            return // Batalkan pengiriman notifikasi
        }
        lastAlertTime = currentTime

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // Tapping the notification clears the task and opens a new instance of this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_round) // Pastikan ikon ini ada
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {
            // The fixed id 1 makes each new alert replace the previous one instead of stacking.
            notify(1, builder.build())
        }
    }

    override fun onResume() {
        super.onResume()
        // Targets are fetched again on every resume, not only at creation.
        startAutoRefresh()
        cekStatusTanaman()
    }

    override fun onPause() {
        super.onPause()
        stopAutoRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        requestQueue.stop()
    }

    private fun startAutoRefresh() {
        refreshHandler.post(refreshRunnable)
    }

    private fun stopAutoRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    private fun setupSwitchLogic(mySwitch: Switch, index: Int, dbField: String) {
        // The listener also fires when code changes isChecked, as timer onFinish does. That is how
        // an expired countdown writes "0". Turning a switch on writes nothing here; the write
        // happens only once a dialog option is chosen.
        mySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showTimerOptions(mySwitch, index, dbField)

            } else {
                stopTimer(index)
                updateRelayToDatabase(dbField, "0")
            }
        }
    }

    /**
     * This local userId shadows the field and falls back to "0". A reply must have status "found"
     * and a data object. Any missing required key, parse error or network error resets the
     * targets, while each missing optional limit takes its own optDouble default.
     */
    private fun cekStatusTanaman() {
        val prefs = getSharedPreferences("MySession", MODE_PRIVATE)
        val userId = prefs.getString("id_user", "0")
        val url = "${ApiService.BASE_URL}siklus.php?id_user=$userId"

        val stringRequest = StringRequest(Request.Method.GET, url,
            { response ->
                try {
                    val jsonObject = JSONObject(response)
                    if (jsonObject.getString("status") == "found") {
                        val data = jsonObject.getJSONObject("data")
                        tvInfoTanaman.text = data.getString("nama_tanaman")
                        val hst = data.getString("hst")
                        val masaTanam = data.getString("masa_tanam")
                        // Example: hst "12" and masa_tanam "90" show "Usia: 12 Hari (Target Panen:
                        // 90 Hari)".
                        tvInfoHST.text = "Usia: $hst Hari (Target Panen: $masaTanam Hari)"

                        // Ambil parameter target user
                        targetSuhuMin = data.optDouble("suhu_min", 0.0)
                        targetSuhuMax = data.optDouble("suhu_max", 100.0)
                        targetHumMin  = data.optDouble("hum_udara_min", 0.0)
                        targetHumMax  = data.optDouble("hum_udara_max", 100.0)
                        targetTanahMin   = data.optDouble("hum_tanah_min", 0.0)
                        targetPH      = data.optDouble("ph_ideal", 7.0)

                    } else {
                        tvInfoTanaman.text = "Tidak ada tanaman aktif"
                        tvInfoHST.text = "Klik 'GANTI' untuk mulai tanam"
                        resetTargets()
                    }
                } catch (e: Exception) { resetTargets() }
            },
            { _ -> resetTargets() })

        requestQueue.add(stringRequest)
    }

    private fun resetTargets() {
        // These values disable the temperature alert (max is not below 100), the soil alert (min
        // is not above 0) and pH colouring (target is not above 0).
        targetSuhuMin = 0.0; targetSuhuMax = 100.0
        targetHumMin = 0.0; targetHumMax = 100.0
        targetTanahMin = 0.0; targetPH = 0.0
    }

    /**
     * Runs after the user has turned the switch on. Until an option is picked or the dialog is
     * cancelled, the switch has no listener and polling is paused.
     */
    private fun showTimerOptions(mySwitch: Switch, index: Int, dbField: String) {
        // 1. Matikan dulu Listener agar tidak loop saat kita set posisi Switch
        mySwitch.setOnCheckedChangeListener(null)

        // 2. Jeda Refresh agar UI tidak di-overwrite oleh Auto-Sync
        stopAutoRefresh()

        // The position of the picked item is `which`: 0 is manual, and 1 to 3 map to 1, 5 and 15
        // minutes.
        val options = arrayOf("Manual (Terus Nyala)", "1 Menit", "5 Menit", "15 Menit")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Pilih Durasi $dbField")

        builder.setItems(options) { _, which ->
            // Re-aktifkan sistem saat pilihan dibuat
            setupSwitchLogic(mySwitch, index, dbField)
            startAutoRefresh()

            when (which) {
                0 -> { // Manual
                    stopTimer(index)
                    updateRelayToDatabase(dbField, "1")
                    // The switch is already checked, so this causes no change event and the
                    // listener does not send a second write.
                    mySwitch.isChecked = true
                }
                1 -> startTimer(index, dbField, mySwitch, 1)
                2 -> startTimer(index, dbField, mySwitch, 5)
                3 -> startTimer(index, dbField, mySwitch, 15)
            }
        }

        // 3. Handle jika user klik di luar dialog atau tekan tombol Back
        builder.setOnCancelListener {
            // The switch is unchecked before its listener is attached again, so cancelling sends
            // no "0" write to the server.
            mySwitch.isChecked = false
            setupSwitchLogic(mySwitch, index, dbField) // Re-aktifkan listener
            startAutoRefresh() // Jalankan lagi sinkronisasi otomatis
        }

        builder.show()
    }

    private fun startTimer(index: Int, dbField: String, mySwitch: Switch, minutes: Int) {
        // The relay is written first. Setting isChecked then changes nothing when the switch is
        // already on, as it is when this is reached from the dialog.
        updateRelayToDatabase(dbField, "1")
        mySwitch.isChecked = true

        val tvTime = when (index) {
            1 -> tvTimer1
            2 -> tvTimer2
            else -> tvTimer3
        }

        // Cancels any earlier countdown for this relay, which also hides its label; the next line
        // shows it again.
        stopTimer(index)

        tvTime.visibility = View.VISIBLE

        // The duration is in milliseconds with one tick per second. Example: 5 minutes gives 5 *
        // 60 * 1000 = 300000 ms.
        val newTimer = object : CountDownTimer(minutes * 60 * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are the total seconds minus whole minutes. Example: 125000 ms gives 2
                // minutes and 125 - 120 = 5 seconds, shown as "02:05".
                val timeStr = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))
                tvTime.text = "Sisa Waktu: $timeStr"
            }

            override fun onFinish() {
                tvTime.text = "Waktu Habis!"
                // With the listener attached, this unchecking runs stopTimer, which hides the
                // label, and then writes "0" for the relay.
                mySwitch.isChecked = false
            }
        }

        // The timer is stored before it starts so that a later stopTimer for this index can cancel
        // it.
        when (index) {
            1 -> timer1 = newTimer
            2 -> timer2 = newTimer
            3 -> timer3 = newTimer
        }
        newTimer.start()
    }

    private fun stopTimer(index: Int) {
        // Cancelling a finished timer is harmless, and a null slot is skipped. An index outside 1
        // to 3 does nothing.
        when (index) {
            1 -> { timer1?.cancel(); tvTimer1.visibility = View.GONE }
            2 -> { timer2?.cancel(); tvTimer2.visibility = View.GONE }
            3 -> { timer3?.cancel(); tvTimer3.visibility = View.GONE }
        }
    }

    private fun refreshUserData() {
        // Snapshot of answered writes taken when the poll is sent. Example: the snapshot is 4, a
        // write is answered while this poll is in flight and the count becomes 5, so this reply
        // leaves the switches alone; the next poll snapshots 5 and can sync them.
        val terjawab = relayTerjawab
        ApiService.endpoint.getUser(userId).enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body()?.status == "success") {
                    val data = response.body()?.data

                    tvUser.text = data?.username
                    tvEmail.text = data?.email
                    tvReadingTime.text = "Update: ${data?.reading_time ?: "-"}"

                    // 1. Ambil data Suhu (Pastikan nilai 0.0 jika null)
                    val suhuVal = data?.suhu_udara?.toDoubleOrNull() ?: 0.0
                    tvSuhu.text = "${data?.suhu_udara ?: "0"}°C"

                    var alertMsg = ""

                    // LOGIKA SUHU DINAMIS
                    if (suhuVal < targetSuhuMin || suhuVal > targetSuhuMax) {
                        tvSuhu.setTextColor(Color.RED)
                        if (targetSuhuMax < 100.0) { // Hanya trigger jika target sudah di-load
                            alertMsg = "Suhu Ruangan Berbahaya! (${suhuVal}°C)"
                        }
                    } else {
                        tvSuhu.setTextColor(Color.parseColor("#2E7D32"))
                    }

                    // LOGIKA HUM UDARA DINAMIS
                    val humUVal = data?.kelem_udara?.toDoubleOrNull() ?: 0.0
                    tvHumUdara.text = "${data?.kelem_udara ?: "0"}%"
                    // Air humidity only changes colour; it never produces an alert.
                    if (humUVal < targetHumMin || humUVal > targetHumMax) {
                        tvHumUdara.setTextColor(Color.RED)
                    } else {
                        tvHumUdara.setTextColor(Color.parseColor("#2E7D32"))
                    }

                    // 3. LOGIKA HUM TANAH
                    val humTVal = data?.kelem_tanah?.toDoubleOrNull() ?: 0.0
                    tvHumTanah.text = "${data?.kelem_tanah ?: "0"}%"

                    // Cek jika tanah kering (di bawah target minimal)
                    if (humTVal < targetTanahMin) {
                        tvHumTanah.setTextColor(Color.RED)
                        // Only one message is sent per poll, and the temperature alert takes
                        // precedence over the soil alert.
                        if (alertMsg.isEmpty() && targetTanahMin > 0.0) {
                            alertMsg = "Tanah Kering! Siram segera."
                        }
                    } else {
                        tvHumTanah.setTextColor(Color.parseColor("#2E7D32"))
                    }

                    // 4. LOGIKA pH DINAMIS
                    val phActual = data?.nilai_ph?.toDoubleOrNull() ?: 0.0
                    tvPh.text = data?.nilai_ph ?: "0"

                    if (targetPH > 0.0) { // Cek apakah sudah ada target ideal dari API
                        // Beri toleransi 0.5 (Misal target ideal 6.5, maka batas aman 6.0 - 7.0)
                        val isPhSafe = !(phActual < (targetPH - 0.5)) && !(phActual > (targetPH + 0.5))

                        if (!isPhSafe) {
                            tvPh.setTextColor(Color.RED)
                        } else {
                            tvPh.setTextColor(Color.parseColor("#2E7D32"))
                        }
                    } else {
                        tvPh.setTextColor(Color.BLACK)
                    }

                    // Every poll with an out-of-range reading calls this, and the cooldown in
                    // sendNotification limits the alerts that get through.
                    if (alertMsg.isNotEmpty()) {
                        sendNotification("PERINGATAN SMART FARMING", alertMsg)
                    }

                    // Update Gizi/NPK
                    tvN.text = data?.kadar_n ?: "0"
                    tvP.text = data?.kadar_p ?: "0"
                    tvK.text = data?.kadar_k ?: "0"

                    // Sync Switch, only from a poll that no relay write overlapped
                    if (relayTertunda > 0 || terjawab != relayTerjawab) return
                    syncSwitchState(switch1, 1, data?.relay1, "relay1")
                    syncSwitchState(switch2, 2, data?.relay2, "relay2")
                    syncSwitchState(switch3, 3, data?.relay3, "relay3")
                }
            }
            // A failed poll is ignored, and the runnable's next tick tries again.
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {}
        })
    }

    /**
     * The server value decides the switch state: "1" means on, and any other value, including
     * null, means off.
     */
    private fun syncSwitchState(mySwitch: Switch, index: Int, dbValue: String?, dbField: String) {
        mySwitch.setOnCheckedChangeListener(null) // Matikan listener sebentar agar tidak infinite loop

        val isDbOn = dbValue == "1"
        if (mySwitch.isChecked != isDbOn) {
            mySwitch.isChecked = isDbOn
        }

        // KRUSIAL: Jika saklar di DB mati, buru-buru bunuh timer di aplikasi ini
        if (!isDbOn) {
            stopTimer(index)
        }

        // The listener is attached again only after the switch matches the server, so syncing
        // never sends a write back.
        setupSwitchLogic(mySwitch, index, dbField)
    }

    private fun updateRelayToDatabase(fieldName: String, value: String) {
        // Both callbacks lower the pending count and raise the answered count, so a failed write
        // affects poll syncing just as a successful one does. The body of the reply is never read.
        relayTertunda++
        ApiService.endpoint.updateRelay(userId, value, fieldName).enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) { relayTertunda--; relayTerjawab++ }
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) { relayTertunda--; relayTerjawab++ }
        })
    }

    private fun logout() {
        stopAutoRefresh()
        // Hapus semua timer
        timer1?.cancel()
        timer2?.cancel()
        timer3?.cancel()

        // Clears every key in the session, including id_user, so the next onCreate of this screen
        // logs out again.
        getSharedPreferences("MySession", MODE_PRIVATE).edit().clear().apply()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
