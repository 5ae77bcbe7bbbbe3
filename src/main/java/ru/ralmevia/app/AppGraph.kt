/*
 * Wires the data layer once: Vault, API client, repository and media helper, with later objects
 * reusing the same vault and client.
 */
package ru.ralmevia.app

import android.content.Context
import ru.ralmevia.app.data.ApiClient
import ru.ralmevia.app.data.MediaFiles
import ru.ralmevia.app.data.Repository
import ru.ralmevia.app.data.Vault

class AppGraph(private val context: Context) {
    val vault = Vault(context)
    val api = ApiClient(System.getProperty("ralmevia.backend.url", "https://backend.example/"), vault)
    val repository = Repository(api, vault)
    val media = MediaFiles(context, api)

    val appContext: Context get() = context.applicationContext
}

/**
 * Throws ClassCastException if the application class is not VorobApplication.
 */
val Context.graph: AppGraph get() = (applicationContext as VorobApplication).graph
