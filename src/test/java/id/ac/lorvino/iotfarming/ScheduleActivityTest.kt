/*
 * Opens the schedule screen from user 1's dashboard and checks how the first row is shown. It then
 * deletes that row with its delete button and checks that the row is gone from the stub server.
 */
package id.ac.lorvino.iotfarming

import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleActivityTest {

    @Test
    fun jadwalUserDitampilkanDanDihapusDiServer() {
        val main = bukaDasbor("1").get()
        main.findViewById<Button>(R.id.btnGoToSchedule).performClick()
        val layar = buka(main, ScheduleActivity::class.java)
        val rv = layar.findViewById<RecyclerView>(R.id.rvJadwal)
        // User 1 has two schedules in the stub data, and the rows appear only after the
        // asynchronous load.
        tunggu { rv.childCount == 2 }

        val baris = rv.getChildAt(0)
        val teks = listOf(R.id.tvItemRelay, R.id.tvItemHari, R.id.tvItemJam, R.id.tvItemAksi).map { baris.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Penyiraman", "Senin", "08:00", "ON"), teks)
        // An ON action is shown in the same green the dashboard uses for readings inside their
        // target range.
        assertEquals(Color.parseColor("#2E7D32"), baris.findViewById<TextView>(R.id.tvItemAksi).currentTextColor)

        baris.findViewById<android.view.View>(R.id.btnDelete).performClick()
        // The count drops to one only after the server delete and the reload that follows it.
        tunggu { rv.adapter!!.itemCount == 1 }
        // Only the first row's schedule left the server list; the remaining entries stay, whoever
        // owns them.
        assertEquals(listOf("2", "3"), Server.stub.data.getValue("jadwal").map { it["id"] })
    }
}
