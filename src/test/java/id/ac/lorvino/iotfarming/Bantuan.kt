package id.ac.lorvino.iotfarming

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import id.ac.lorvino.iotfarming.api.ApiService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.IotServer

/** Satu server pengganti untuk semua tes: Robolectric memakai satu class loader sepanjang run. */
object Server {
    val stub: IotServer by lazy { IotServer().also { ApiService.BASE_URL = it.url } }
}

/**
 * Menunggu jawaban jaringan yang diantar ke looper utama. looper = false hanya menunggu server,
 * sehingga penyegaran yang sudah diantre belum berjalan (tulisan relay mendarat lebih dulu).
 */
fun tunggu(looper: Boolean = true, syarat: () -> Boolean) {
    repeat(500) {
        if (syarat()) return
        Thread.sleep(20)
        if (looper) shadowOf(Looper.getMainLooper()).idle()
    }
    fail("syarat tidak terpenuhi")
}

fun majukanWaktu(detik: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(detik))

fun sesi() = RuntimeEnvironment.getApplication().getSharedPreferences("MySession", Context.MODE_PRIVATE)

fun Activity.teks(id: Int) = findViewById<TextView>(id).text.toString()

/** Data server dimuat ulang, user idUser masuk, dan dasbor menunggu data user dan siklusnya. */
fun bukaDasbor(idUser: String): ActivityController<MainActivity> {
    Server.stub.muat()
    sesi().edit().putString("id_user", idUser).commit()
    val dasbor = Robolectric.buildActivity(MainActivity::class.java).setup()
    tunggu { dasbor.get().teks(R.id.tvUsernameProfile).isNotEmpty() && dasbor.get().teks(R.id.tvInfoTanaman).isNotEmpty() }
    return dasbor
}

/** Membuka layar yang dimulai oleh dari, seperti sistem; permintaan izin dilewati. */
fun <T : Activity> buka(dari: Activity, kelas: Class<T>): T {
    val intent = generateSequence { shadowOf(dari).nextStartedActivity }.first { it.component != null }
    assertEquals(kelas.name, intent.component!!.className)
    return Robolectric.buildActivity(kelas, intent).setup().get()
}
