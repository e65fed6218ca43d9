/*
 * Checks the login flow against the stub server. Starting without a session sends MainActivity to
 * LoginActivity, and valid credentials store the user id and open MainActivity. An empty field or
 * a wrong password keeps the user on the login screen with a toast and no session.
 */
package id.ac.lorvino.iotfarming

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun masuk(layar: Activity, username: String, password: String) {
        layar.findViewById<EditText>(R.id.etUsername).setText(username)
        layar.findViewById<EditText>(R.id.etPassword).setText(password)
        layar.findViewById<Button>(R.id.btnLogin).performClick()
    }

    @Test
    fun tanpaSesiDiarahkanKeLoginLaluMasukMembukaDasbor() {
        // Robolectric clears shared preferences between tests, so MainActivity starts here without
        // a session.
        Server.stub.muat()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val login = buka(main, LoginActivity::class.java)
        masuk(login, "sari", "melati")
        tunggu { login.isFinishing }
        // In the stub data, sari's id is 2.
        assertEquals("2", sesi().getString("id_user", null))
        buka(login, MainActivity::class.java)
    }

    @Test
    fun isianKosongAtauDitolakServerTetapDiLayar() {
        Server.stub.muat()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        masuk(login, "budi", "")
        // The empty password is caught before any request, so the toast is already there without
        // waiting.
        assertEquals("Username dan password wajib diisi", ShadowToast.getTextOfLatestToast())

        masuk(login, "budi", "salah")
        // The server's rejection arrives asynchronously, so the test waits for its toast.
        tunggu { ShadowToast.getTextOfLatestToast() == "Username atau password salah" }
        assertFalse(login.isFinishing)
        // A rejected login must not write the session key.
        assertNull(sesi().getString("id_user", null))
    }
}
