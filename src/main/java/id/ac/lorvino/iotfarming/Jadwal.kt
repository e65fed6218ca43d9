/*
 * One relay schedule entry: id, relay code, day, time and action, all as strings.
 */
package id.ac.lorvino.iotfarming

data class Jadwal(
    val id: String,
    val relay_kode: String,
    val hari: String,
    val jam: String,
    val aksi: String
)
