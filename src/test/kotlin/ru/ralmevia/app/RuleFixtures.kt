package ru.ralmevia.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.ralmevia.app.data.ApiClient
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.data.Vault
import ru.ralmevia.stub.BackendStub

/** Telegram init data the stand-in accepts (see README). */
const val INIT_DATA = """user={"id":42,"first_name":"Anna"}&hash=abc"""

/** The app's own client objects, joined as the program joins them, pointed at [stub]. */
class StandInClient(stub: BackendStub) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val vault = Vault(context)
    val api = ApiClient(stub.url, vault)
    val repo = BackendRepository(api, vault, context)

    fun signIn() = runBlocking { repo.signInWithTelegram(INIT_DATA) }
}

/** Runs the main looper (viewModelScope) until [condition] holds; fails after 10 s. */
fun waitOnMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition not met within 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
