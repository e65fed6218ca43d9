/*
 * Shows Jadwal schedules as item_jadwal rows in a RecyclerView, turning relay codes and the aksi
 * flag into readable labels. When a row's delete button is pressed, it passes that row's id to the
 * caller's onDeleteClick. The adapter keeps the list it was given, so the owner must notify it
 * after changing that list.
 */
package id.ac.lorvino.iotfarming

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class JadwalAdapter(
    private val listJadwal: ArrayList<Jadwal>,
    private val onDeleteClick: (String) -> Unit
) : RecyclerView.Adapter<JadwalAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_jadwal, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listJadwal[position]

        // Ganti nama relay biar cantik
        val namaAlat = when(item.relay_kode) {
            "relay1" -> "Penyiraman"
            "relay2" -> "Pemupukan"
            "relay3" -> "Pendinginan"
            else -> item.relay_kode
        }

        holder.tvRelay.text = namaAlat
        holder.tvHari.text = item.hari
        // Needs a jam of at least five characters; for example "08:00:00" becomes "08:00".
        holder.tvJam.text = item.jam.substring(0, 5) // Ambil jam menit saja (08:00)

        // Warna ON/OFF
        if (item.aksi == "1") {
            holder.tvAksi.text = "ON"
            holder.tvAksi.setTextColor(Color.parseColor("#2E7D32")) // Hijau
        } else {
            holder.tvAksi.text = "OFF"
            holder.tvAksi.setTextColor(Color.parseColor("#D32F2F")) // Merah
        }

        // The listener is set again on every bind, so a recycled row deletes the id of the item it
        // currently shows.
        holder.btnDelete.setOnClickListener { onDeleteClick(item.id) }
    }

    override fun getItemCount() = listJadwal.size

    /**
     * Looks up the row views once per holder, so each rebind reuses them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvRelay: TextView = itemView.findViewById(R.id.tvItemRelay)
        val tvHari: TextView = itemView.findViewById(R.id.tvItemHari)
        val tvJam: TextView = itemView.findViewById(R.id.tvItemJam)
        val tvAksi: TextView = itemView.findViewById(R.id.tvItemAksi)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btnDelete)
    }
}
