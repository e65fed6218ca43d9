/*
 * Drives the crop-cycle screen against the in-process stub server. In the first test user 2 starts
 * a cycle from the plant list, and the dashboard shows it after resuming. In the second, user 1's
 * active cycle ends only through the harvest confirmation dialog. Each test starts with
 * bukaDasbor, which reloads the stub data, so server changes made by one test do not carry over to
 * the other.
 */
package id.ac.lorvino.iotfarming

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CycleActivityTest {

    @Test
    fun mulaiTanamDariKatalogMunculDiDasbor() {
        val dasbor = bukaDasbor("2")
        val main = dasbor.get()
        assertEquals("Tidak ada tanaman aktif", main.teks(R.id.tvInfoTanaman))
        main.findViewById<Button>(R.id.btnAturSiklus).performClick()
        val siklus = buka(main, CycleActivity::class.java)
        val spin = siklus.findViewById<Spinner>(R.id.spinTanaman)
        // The spinner fills only after the plant list reply arrives, so the test waits for two
        // entries.
        tunggu { spin.adapter?.count == 2 }
        spin.setSelection(1)
        // The detail views update through the selection callback, so the test waits for the text
        // instead of checking at once.
        tunggu { siklus.teks(R.id.tvDetailMasa) == "- Estimasi Panen: 90 Hari" }
        assertEquals("- Suhu Udara: 20°C - 32°C", siklus.teks(R.id.tvDetailSuhu))

        siklus.findViewById<Button>(R.id.btnMulaiTanam).performClick()
        // The screen finishes itself after the start request, and the toast is checked only after
        // that.
        tunggu { siklus.isFinishing }
        assertEquals("Selamat Menanam!", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming the dashboard acts like coming back from the cycle screen, which is
        // when the dashboard is expected to load the cycle again.
        dasbor.pause().resume()
        tunggu { main.teks(R.id.tvInfoTanaman) == "Cabai" }
        // The age is 0 days because the stub dates a newly started cycle today.
        assertEquals("Usia: 0 Hari (Target Panen: 90 Hari)", main.teks(R.id.tvInfoHST))
    }

    @Test
    fun siklusAktifHanyaBisaDipanenSetelahKonfirmasi() {
        val dasbor = bukaDasbor("1")
        val main = dasbor.get()
        assertEquals("Selada", main.teks(R.id.tvInfoTanaman))
        // Siklus aktif bukan tanaman pertama katalog: pilihan awal spinner yang tersembunyi tidak menimpanya
        Server.stub.data.getValue("siklus")[0]["id_tanaman"] = "2"
        main.findViewById<Button>(R.id.btnAturSiklus).performClick()
        val siklus = buka(main, CycleActivity::class.java)
        // Waiting for the spinner adapter as well as the harvest button makes sure the hidden
        // spinner has items and could fire its first selection.
        tunggu { siklus.findViewById<View>(R.id.btnPanen).visibility == View.VISIBLE && siklus.findViewById<Spinner>(R.id.spinTanaman).adapter != null }
        // One second of looper time runs any posted selection callback before the detail text is
        // checked.
        majukanWaktu(1)
        assertEquals(View.GONE, siklus.findViewById<View>(R.id.spinTanaman).visibility)
        assertEquals(View.GONE, siklus.findViewById<View>(R.id.btnMulaiTanam).visibility)
        // 90 days belongs to plant id 2, which the test wrote into the active cycle, so the
        // details come from the cycle and not from the spinner's first item.
        assertEquals("- Estimasi Panen: 90 Hari", siklus.teks(R.id.tvDetailMasa))

        siklus.findViewById<Button>(R.id.btnPanen).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        tunggu { siklus.isFinishing }
        dasbor.pause().resume()
        tunggu { main.teks(R.id.tvInfoTanaman) == "Tidak ada tanaman aktif" }
    }
}
