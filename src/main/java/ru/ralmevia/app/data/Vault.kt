package ru.ralmevia.app.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * One JSON document in the app's private files, kept across restarts. Every access is
 * synchronized, so edit is an atomic read-modify-write; a write replaces the file as a whole.
 */
class Vault(context: Context) {
    private val file = AtomicFile(File(context.filesDir, "vault.json"))

    @Synchronized
    fun read(): JSONObject =
        if (file.baseFile.exists()) JSONObject(String(file.readFully(), Charsets.UTF_8)) else JSONObject()

    /** A change that throws leaves the stored document as it was. */
    @Synchronized
    fun edit(change: (JSONObject) -> Unit) {
        val json = read()
        change(json)
        val out = file.startWrite()
        try {
            out.write(json.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out)
            throw e
        }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }
}
