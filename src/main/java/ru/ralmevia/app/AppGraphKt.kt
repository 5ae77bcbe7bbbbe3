@file:JvmName("AppGraphKt")

package ru.ralmevia.app

import android.content.Context

/**
 * The cast fails unless the application object is a VorobApplication.
 */
val Context.graph: AppGraph get() = (applicationContext as VorobApplication).graph
