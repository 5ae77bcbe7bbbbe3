/*
 * Holds the app-wide AppGraph, built lazily on first access to graph.
 */
package ru.ralmevia.app

import android.app.Application

class VorobApplication : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }
}
