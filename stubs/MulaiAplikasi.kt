// Tuan rumah aplikasi di mesin ini: Robolectric berdiri di tempat perangkat Android. Mengarahkan
// aplikasi ke server -Dserver=..., atau ke server pengganti (IotServer) yang dijalankannya sendiri,
// membuka MainActivity seperti peluncur lalu setiap layar yang dibukanya, mencetak isi layar teratas
// dan menyimpan gambarnya di target/layar.png. -Daksi="etUsername=budi etPassword=rahasia btnLogin"
// mengetik (id=teks) dan menekan (id) seperti pengguna, berurutan.
package stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.ac.lorvino.iotfarming.MainActivity
import id.ac.lorvino.iotfarming.api.ApiService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MulaiAplikasi {
    private lateinit var layar: Activity

    @Test
    fun jalankan() {
        ApiService.BASE_URL = System.getProperty("server") ?: IotServer().url
        buka(Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java))
        for (langkah in System.getProperty("aksi", "").split(" ").filter { it.isNotEmpty() }) {
            val view = layar.findViewById<View>(layar.resources.getIdentifier(langkah.substringBefore("="), "id", layar.packageName))
            if ("=" in langkah) (view as TextView).text = langkah.substringAfter("=") else view.performClick()
            ikuti()
        }
        println("== " + layar.javaClass.simpleName + (ShadowToast.getTextOfLatestToast()?.let { "  [pesan: $it]" } ?: ""))
        val v = layar.window.decorView
        cetak(v)
        val gambar = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(gambar))
        File("target/layar.png").outputStream().use { gambar.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun buka(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val kelas = Class.forName(intent.component!!.className) as Class<Activity>
        layar = Robolectric.buildActivity(kelas, intent).setup().get()
        ikuti()
    }

    /** Membiarkan waktu aplikasi berjalan 5 detik sambil menunggu jawaban server, lalu membuka layar yang dimulai layar teratas. */
    private fun ikuti() {
        repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // Permintaan izin sistem tidak punya komponen: bukan layar aplikasi
        generateSequence { shadowOf(layar).nextStartedActivity }.firstOrNull { it.component != null }?.let { buka(it) }
    }

    private fun cetak(v: View) {
        if (v.visibility != View.VISIBLE) return
        // Yang tampil: password sebagai titik, isian kosong sebagai petunjuknya
        if (v is TextView && (v.text.isNotEmpty() || v.hint != null))
            println("  " + (v.transformationMethod?.getTransformation(v.text, v) ?: v.text).ifEmpty { v.hint })
        if (v is ViewGroup) for (i in 0 until v.childCount) cetak(v.getChildAt(i))
    }
}
