package id.ac.lorvino.iotfarming.model

import id.ac.lorvino.iotfarming.Jadwal

/**
 * Jawaban server: status "success" bila berhasil, dan data pengguna beserta bacaan sensor
 * terakhirnya. Semua nilai berupa teks, seperti yang dikirim server.
 */
data class ResponseModel(
    val status: String?,
    val data: DataUser?
)

data class DataUser(
    val id_user: String?,
    val username: String?,
    val email: String?,
    val reading_time: String?,
    val suhu_udara: String?,
    val kelem_udara: String?,
    val kelem_tanah: String?,
    val nilai_ph: String?,
    val kadar_n: String?,
    val kadar_p: String?,
    val kadar_k: String?,
    val relay1: String?,
    val relay2: String?,
    val relay3: String?
)

/** Daftar jadwal milik satu pengguna. */
data class JadwalResponse(
    val status: String?,
    val data: ArrayList<Jadwal>?
)
