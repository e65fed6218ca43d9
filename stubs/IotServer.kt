// Pengganti server PHP aplikasi (login.php, get_user.php, update_relay.php, siklus.php, jadwal.php,
// hapus_jadwal.php) dan perangkat sensor yang mengisi bacaannya: data awal dari stubs/data.json,
// disimpan di memori. Dijalankan sendiri: main (-Dport=8080), atau di dalam proses oleh tes dan MulaiAplikasi.
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.temporal.ChronoUnit

typealias Baris = MutableMap<String, String>

class IotServer(port: Int = 0) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    lateinit var data: Map<String, MutableList<Baris>>
    val url get() = "http://127.0.0.1:${server.address.port}/api/"

    init {
        muat()
        server.createContext("/api/", ::layani)
        server.start()
    }

    /** Memuat (ulang) data awal: users, tanaman, siklus, jadwal. */
    fun muat() {
        val jenis = object : TypeToken<Map<String, MutableList<Baris>>>() {}.type
        data = gson.fromJson(File("stubs/data.json").readText(), jenis)
    }

    fun user(id: String?) = data.getValue("users").find { it["id_user"] == id }

    private fun layani(ex: HttpExchange) {
        val p = ((ex.requestURI.rawQuery ?: "") + "&" + ex.requestBody.readBytes().decodeToString())
            .split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val user = user(p["id_user"])
        val jawaban = when (ex.requestURI.path.substringAfterLast("/")) {
            "login.php" -> berhasil(data.getValue("users").find { it["username"] == p["username"] && it["password"] == p["password"] })
            "get_user.php" -> berhasil(user)
            "update_relay.php" -> status(user != null).also { user?.put(p.getValue("field"), p.getValue("value")) }
            "jadwal.php" -> berhasil(data.getValue("jadwal").filter { it["id_user"] == p["id_user"] })
            "hapus_jadwal.php" -> status(data.getValue("jadwal").removeIf { it["id"] == p["id"] })
            "siklus.php" -> siklus(p)
            else -> berhasil(null)
        }
        val body = gson.toJson(jawaban).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun status(ok: Boolean) = mapOf("status" to if (ok) "success" else "error")

    private fun berhasil(isi: Any?) =
        if (isi == null) status(false) else status(true) + ("data" to if (isi is Map<*, *>) isi - "password" else isi)

    private fun siklus(p: Map<String, String>): Map<String, Any> {
        val daftar = data.getValue("siklus")
        val aktif = daftar.find { it["id_user"] == p["id_user"] && it["status"] == "aktif" }
        return when (p["action"]) {
            "list_tanaman" -> berhasil(data.getValue("tanaman"))
            "start" -> status(daftar.add(mutableMapOf("id_user" to p.getValue("id_user"), "id_tanaman" to p.getValue("id_tanaman"),
                "tanggal_mulai" to LocalDate.now().toString(), "status" to "aktif")))
            "stop" -> status(aktif?.put("status", "selesai") != null)
            else -> if (aktif == null) mapOf("status" to "not_found") else {
                val tanaman = data.getValue("tanaman").first { it["id_tanaman"] == aktif["id_tanaman"] }
                val hst = ChronoUnit.DAYS.between(LocalDate.parse(aktif["tanggal_mulai"]), LocalDate.now())
                mapOf("status" to "found", "data" to tanaman + ("hst" to hst.toString()))
            }
        }
    }
}

fun main() {
    println("Server pengganti berjalan di " + IotServer(System.getProperty("port", "8080").toInt()).url)
}
