/*
 * Tests the dashboard for user 1 against the stub server. It covers readings refreshed every three
 * seconds and colored by the active cycle's targets, and warnings for hot air at most once a
 * minute and for dry soil. It also covers relay switches with a chosen duration and countdown, and
 * logout. Readings are changed directly in the stub's user record, and relay writes are read back
 * from it, so the checks cover what the app showed and sent.
 */
package id.ac.lorvino.iotfarming

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Readings inside their target range use this color, and readings outside it turn red.
     */
    private val hijau = Color.parseColor("#2E7D32")

    /**
     * Writes readings straight into user 1's record on the stub, so the dashboard sees them only
     * on its next refresh.
     */
    private fun bacaan(vararg nilai: Pair<String, String>) = Server.stub.user("1")!!.putAll(nilai)
    /**
     * This is the relay value the stub holds, which is the value the app last sent to
     * update_relay.php.
     */
    private fun relay(nama: String) = Server.stub.user("1")!![nama]
    private fun warna(a: MainActivity, id: Int) = a.findViewById<TextView>(id).currentTextColor

    /**
     * Returns the text of the first notification the shadow NotificationManager holds, or null
     * when none has been posted.
     */
    private fun peringatan(): String? = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.firstOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun pilihDurasi(posisi: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Clicking with a real row view acts like tapping that list entry, so the dialog's item
        // listener receives it.
        list.performItemClick(list.adapter.getView(posisi, null, list), posisi, posisi.toLong())
    }

    @Test
    fun dasborMenyegarkanBacaanTiapTigaDetikDenganWarnaTargetSiklus() {
        val a = bukaDasbor("1").get()
        assertEquals("budi@tani.example", a.teks(R.id.tvEmailProfile))
        assertEquals("Update: 2026-12-16 08:00:00", a.teks(R.id.tvReadingTime))
        assertEquals("40", a.teks(R.id.tvN))

        bacaan("suhu_udara" to "31", "nilai_ph" to "7.0", "relay2" to "1")
        // Three seconds of looper time triggers one refresh, and tunggu then lets its reply
        // arrive.
        majukanWaktu(3)
        tunggu { a.teks(R.id.tvSuhu) == "31°C" }
        assertEquals(Color.RED, warna(a, R.id.tvSuhu))       // di atas suhu_max Selada 30
        assertEquals(hijau, warna(a, R.id.tvHumUdara))       // 70 dalam 60..80
        assertEquals(Color.RED, warna(a, R.id.tvHumTanah))   // 30 di bawah 40
        assertEquals(hijau, warna(a, R.id.tvPh))             // 6.5 + 0.5 masih aman
        assertTrue(a.findViewById<Switch>(R.id.switchRelay2).isChecked)

        bacaan("nilai_ph" to "7.1")
        majukanWaktu(3)
        tunggu { a.teks(R.id.tvPh) == "7.1" }
        // pH 7.1 is above 6.5 + 0.5 = 7.0, so it turns red, while 7.0 itself stayed green.
        assertEquals(Color.RED, warna(a, R.id.tvPh))
    }

    @Test
    fun peringatanSuhuPalingBanyakSatuSemenitDanTanahKering() {
        // The permission is granted so the dashboard holds POST_NOTIFICATIONS when it posts
        // warnings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = bukaDasbor("1").get()
        majukanWaktu(3)
        // In the stub data, user 1's air temperature is 35.5, which is above Selada's maximum of
        // 30.
        tunggu { peringatan() == "Suhu Ruangan Berbahaya! (35.5°C)" }

        // Suhu aman, tanah masih kering: masih dalam semenit, jadi tidak ada peringatan baru
        bacaan("suhu_udara" to "25")
        // Penyegaran sebelumnya bisa masih di jalan dan tiba belakangan dengan 35.5: terus disegarkan
        tunggu { majukanWaktu(3); a.teks(R.id.tvSuhu) == "25°C" }
        assertEquals("Suhu Ruangan Berbahaya! (35.5°C)", peringatan())

        // Dasbor baru belum pernah memberi peringatan
        val b = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until b has loaded the active cycle, so its first refresh has targets to compare
        // against.
        tunggu { b.teks(R.id.tvInfoTanaman) == "Selada" }
        majukanWaktu(3)
        // With the air now at 25°C, the only warning left for b is dry soil, since 30 is below 40.
        tunggu { peringatan() == "Tanah Kering! Siram segera." }
    }

    // Hitung mundur dimulai saat jawaban penyegaran lama (relay "0") masih menunggu di antrean:
    // jawaban itu tidak mematikan saklar dan timernya. Kasus lain memakai relay lain.
    @Test
    fun relayNyalaDenganHitungMundurDimatikanDanRelayLainNyalaManual() {
        val a = bukaDasbor("1").get()
        val saklar = a.findViewById<Switch>(R.id.switchRelay1)
        // Penyegaran berikutnya dikirim sampai jawabannya tertahan di looper utama
        tunggu(looper = false) { majukanWaktu(3); Thread.sleep(100); !shadowOf(Looper.getMainLooper()).isIdle }
        saklar.performClick()
        pilihDurasi(1) // 1 Menit
        // The looper still does not run, so the stale refresh that reports relay1 as "0" stays
        // queued while the switch's write reaches the server.
        tunggu(looper = false) { relay("relay1") == "1" }
        majukanWaktu(5)
        // Five seconds into a 60-second timer leaves 60 − 5 = 55 seconds, shown as 00:55. Idling
        // also handled the stale reply, and the countdown survived it.
        assertEquals("Sisa Waktu: 00:55", a.teks(R.id.tvTimer1))

        // Clicking a running relay turns it off directly with no duration dialog, and its
        // countdown is hidden.
        saklar.performClick()
        tunggu { relay("relay1") == "0" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvTimer1).visibility)

        a.findViewById<Switch>(R.id.switchRelay2).performClick()
        pilihDurasi(0) // Manual (Terus Nyala)
        tunggu { relay("relay2") == "1" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvTimer2).visibility)
    }

    @Test
    fun waktuHabisMematikanRelayDanBatalPilihDurasiTetapMati() {
        val a = bukaDasbor("1").get()
        a.findViewById<Switch>(R.id.switchRelay1).performClick()
        pilihDurasi(1)
        tunggu(looper = false) { relay("relay1") == "1" }
        // 61 seconds passes the one-minute timer, and the timer's expiry writes "0" for relay1 to
        // the server.
        majukanWaktu(61)
        tunggu { relay("relay1") == "0" }

        val saklar = a.findViewById<Switch>(R.id.switchRelay3)
        saklar.performClick()
        // Cancelling the dialog without choosing a duration must leave the switch off and the
        // stored relay value at "0".
        ShadowDialog.getLatestDialog().cancel()
        tunggu { !saklar.isChecked }
        assertEquals("0", relay("relay3"))
    }

    @Test
    fun keluarMenghapusSesiDanMembukaLogin() {
        val a = bukaDasbor("1").get()
        a.findViewById<Button>(R.id.btnLogoutMain).performClick()
        // No waiting is needed, because finishing and clearing the session both happen within the
        // click.
        assertTrue(a.isFinishing)
        assertNull(sesi().getString("id_user", null))
        buka(a, LoginActivity::class.java)
    }
}
