/*
 * Reads a username and password, rejects an empty field on the device, and otherwise posts both to
 * the login endpoint in the background. On a success reply it stores the returned user id, opens
 * MainActivity and closes itself. On a rejection or a network failure it shows a toast and stays
 * on screen.
 */
package id.ac.lorvino.iotfarming

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import id.ac.lorvino.iotfarming.api.ApiService
import id.ac.lorvino.iotfarming.model.ResponseModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Server memeriksa username dan password; id user disimpan di "MySession" dengan kunci "id_user",
 * yang dibaca MainActivity dan CycleActivity.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val username = etUsername.text.toString()
            val password = etPassword.text.toString()
            // Only a zero-length field counts as empty here, so a field holding only spaces passes
            // and is sent to the server.
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Username dan password wajib diisi", Toast.LENGTH_SHORT).show()
            } else {
                login(username, password)
            }
        }
    }

    private fun login(username: String, password: String) {
        // enqueue runs the request off the main thread, and Retrofit on Android calls both
        // callbacks on the main thread, so the toasts and startActivity below run on the UI
        // thread.
        ApiService.endpoint.login(username, password).enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                // Both an HTTP 2xx code and a body status of exactly "success" are needed. A 2xx
                // reply with any other status, a missing body, or an HTTP error code all get the
                // wrong-credentials toast.
                if (response.isSuccessful && response.body()?.status == "success") {
                    // apply() writes to disk later, but the in-memory preferences already hold the
                    // id when MainActivity reads it right after.
                    getSharedPreferences("MySession", MODE_PRIVATE).edit()
                        .putString("id_user", response.body()?.data?.id_user).apply()
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing here takes the login screen off the back stack, so Back from
                    // MainActivity does not return to it.
                    finish()
                } else {
                    Toast.makeText(this@LoginActivity, "Username atau password salah", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                // Only transport problems such as no connection reach this point; an HTTP error
                // reply goes to onResponse instead.
                Toast.makeText(this@LoginActivity, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
