/*
 * Renders an editable form from a list of field specs over a JSONObject, and also records voice
 * clips for single audio fields. Each edit calls copyJson on the current object, puts one key and
 * passes the result to onChange, so the caller has to feed that object back in as input for the
 * screen to show it. The field type picks the widget, and nested "array" groups are drawn by
 * calling Fields again on each element. Picked files and recordings go to the caller's upload
 * callback, and the id it reports back is stored under the field key. The private recorder keeps
 * its MediaRecorder, output file and status in remembered state; it stops on lifecycle ON_STOP,
 * and when it leaves composition it releases the recorder and deletes the file.
 */
package ru.ralmevia.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import ru.ralmevia.app.model.FieldSpec
import ru.ralmevia.app.model.copyJson
import ru.ralmevia.app.model.str
import ru.ralmevia.app.model.strings

/**
 * onChange always receives a whole replacement object, never a delta, so nested edits rebuild the
 * parent before reporting up. upload gets the chosen Uri and a callback that must be called with
 * the id to store. enabled gates every control.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Fields(
    fields: List<FieldSpec>,
    input: JSONObject,
    enabled: Boolean,
    onChange: (JSONObject) -> Unit,
    upload: (Uri, (String) -> Unit) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        fields.forEach { field ->
            // Per-field state stays attached to the field key
            key(field.key) {
                // Dispatch is by plain string, so any type not listed, including "integer", falls
                // through to the text field; that field drops any edit longer than maxLength,
                // keeping the previous value, and stores integers as strings, since "integer" only
                // switches the keyboard.
                when (field.type) {
                    "consent", "boolean" -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // optBoolean shows a missing or non-boolean value as unchecked, and
                        // toggling always stores a JSON boolean.
                        Checkbox(
                            checked = input.optBoolean(field.key),
                            onCheckedChange = { onChange(input.copyJson().put(field.key, it)) },
                            enabled = enabled,
                        )
                        // weight(1f) lets a long label wrap beside the checkbox instead of pushing
                        // it off the row.
                        Text(field.label, Modifier.weight(1f).padding(top = 12.dp))
                    }

                    "select" -> {
                        // Because of key(field.key), each select keeps its own open state even
                        // when fields are reordered.
                        var expanded by remember { mutableStateOf(false) }
                        // While disabled, taps on the anchor leave the menu as it is.
                        ExposedDropdownMenuBox(expanded, { if (enabled) expanded = !expanded }) {
                            OutlinedTextField(
                                value = field.options.firstOrNull { it.first == input.str(field.key) }?.second.orEmpty(),
                                onValueChange = {},
                                readOnly = true,
                                label = { Text(if (field.required) "${field.label} *" else field.label) },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                            )
                            // Dismissing closes the menu without changing the stored value.
                            ExposedDropdownMenu(expanded, { expanded = false }) {
                                field.options.forEach { (value, label) ->
                                    DropdownMenuItem(
                                        text = { Text(label) },
                                        onClick = {
                                            onChange(input.copyJson().put(field.key, value))
                                            expanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }

                    "asset", "assets" -> {
                        // "asset" holds one id string, and a blank string counts as no file,
                        // giving an empty list; "assets" holds a JSON array of id strings.
                        val ids = if (field.type == "asset") {
                            listOfNotNull(input.str(field.key).takeIf(String::isNotBlank))
                        } else {
                            input.strings(field.key)
                        }
                        // A null uri, for example a cancelled picker, does nothing. For "assets"
                        // the new id is appended to the ids read at this composition: [a, b] plus
                        // c gives [a, b, c].
                        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
                            uri?.let { upload(it) { id ->
                                if (field.type == "asset") onChange(input.copyJson().put(field.key, id))
                                else onChange(input.copyJson().put(field.key, JSONArray(ids + id)))
                            } }
                        }
                        Text(field.label, style = MaterialTheme.typography.titleSmall)
                        ids.forEachIndexed { index, id ->
                            Row(verticalAlignment = Alignment.Top) {
                                // Shows the 1-based position and the last six characters of the
                                // id; an id shorter than six characters is shown whole.
                                Text("\u0424\u0430\u0439\u043b ${index + 1} \u00b7 ${id.takeLast(6)}", Modifier.weight(1f))
                                TextButton(
                                    onClick = {
                                        if (field.type == "asset") onChange(input.copyJson().put(field.key, ""))
                                        else onChange(input.copyJson().put(field.key, JSONArray(ids.filterNot { it == id })))
                                    },
                                    enabled = enabled,
                                ) { Text("Убрать") }
                            }
                        }
                        // The single picker stays enabled so the file can be replaced; the list
                        // picker is disabled once ids.size reaches maxItems, e.g. with 3 ids and
                        // maxItems 3.
                        val canUpload = field.type == "asset" || ids.size < field.maxItems
                        OutlinedButton(
                            onClick = { launcher.launch(arrayOf(field.mime)) },
                            enabled = enabled && canUpload,
                        ) { Text("Выбрать файл") }
                        // Only single audio fields get the recorder; its file goes through the
                        // same upload, and the returned id replaces the value.
                        if (field.mime == "audio/*" && field.type == "asset") {
                            AudioRecorder(
                                enabled = enabled,
                                onUse = { uri -> upload(uri) { onChange(input.copyJson().put(field.key, it)) } },
                            )
                        }
                    }

                    "array" -> {
                        Text(field.label, style = MaterialTheme.typography.titleMedium)
                        // A missing or non-array value counts as an empty list, so only the add
                        // button shows.
                        val items = input.optJSONArray(field.key) ?: JSONArray()
                        // getJSONObject throws if an element is not an object.
                        repeat(items.length()) { index ->
                            Card {
                                Column(Modifier.padding(12.dp)) {
                                    Fields(
                                        fields = field.children,
                                        input = items.getJSONObject(index),
                                        enabled = enabled,
                                        onChange = { child ->
                                            val next = JSONArray(items.toString()).put(index, child)
                                            onChange(input.copyJson().put(field.key, next))
                                        },
                                        upload = upload,
                                    )
                                    // Deletion copies every element except index: removing 1 from
                                    // [x, y, z] gives [x, z].
                                    TextButton(
                                        onClick = {
                                            val next = JSONArray()
                                            repeat(items.length()) { i -> if (i != index) next.put(items.get(i)) }
                                            onChange(input.copyJson().put(field.key, next))
                                        },
                                        enabled = enabled,
                                    ) { Text("Удалить") }
                                }
                            }
                        }
                        // Appends an empty object, which renders with every child field unset;
                        // disabled once the length reaches maxItems.
                        OutlinedButton(
                            onClick = { onChange(input.copyJson().put(field.key, JSONArray(items.toString()).put(JSONObject()))) },
                            enabled = enabled && items.length() < field.maxItems,
                        ) { Text("Добавить") }
                    }

                    else -> OutlinedTextField(
                        value = input.str(field.key),
                        onValueChange = { if (it.length <= field.maxLength) onChange(input.copyJson().put(field.key, it)) },
                        enabled = enabled,
                        label = { Text(if (field.required) "${field.label} *" else field.label) },
                        supportingText = if (field.hint.isBlank()) null else ({ Text(field.hint) }),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (field.type == "integer") KeyboardType.Number else KeyboardType.Text,
                        ),
                        maxLines = 8,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Records the microphone to an m4a file in the cache and, once a recording has stopped cleanly,
 * passes a FileProvider content Uri for it to onUse.
 */
@Composable
private fun AudioRecorder(enabled: Boolean, onUse: (Uri) -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A non-null recorder means a recording is in progress, which also drives the button label.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    // Becomes true only after a clean stop, and gates the use button.
    var finished by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Returns at once when nothing is recording, so the ON_STOP observer, the max-duration
    // listener and the button may all call it.
    fun stop() {
        val current = recorder ?: return
        try {
            current.stop()
            finished = true
        } catch (e: RuntimeException) {
            file?.delete()
            finished = false
            error = "\u0417\u0430\u043f\u0438\u0441\u044c \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043a\u043e\u0440\u043e\u0442\u043a\u0430\u044f."
        } finally {
            // Runs on both paths, so the recorder is always freed, and clearing it flips the
            // button back to start.
            current.release()
            recorder = null
        }
    }
    fun start() {
        try {
            // Creates cacheDir/shared if it is missing and gives each recording a random UUID
            // name, so names never collide.
            val target = File(File(context.cacheDir, "shared").apply(File::mkdirs), "recording-${UUID.randomUUID()}.m4a")
            val media = @Suppress("DEPRECATION") MediaRecorder()
            // Assigned before configuration so that the catch block can release it if any later
            // step throws.
            recorder = media
            // MediaRecorder requires this order: source, then format, then encoder and its
            // parameters, then output file, prepare and start. A wrong order throws, which lands
            // in the catch below.
            media.setAudioSource(MediaRecorder.AudioSource.MIC)
            media.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            media.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            media.setAudioSamplingRate(44_100)
            media.setAudioEncodingBitRate(128_000)
            // Caps a recording at 120000 ms, two minutes; reaching the cap fires the info
            // listener.
            media.setMaxDuration(120_000)
            media.setOutputFile(target.absolutePath)
            // Auto-stopping through stop() sets finished, so a capped recording is still usable.
            media.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop()
            }
            media.prepare()
            media.start()
            // The file and the status fields change only after start() has succeeded. Only one
            // recording per recorder is kept in the cache; starting again drops the previous one.
            file?.delete()
            file = target
            finished = false
            error = null
        } catch (e: Exception) {
            // Releases whatever was created before the failure; file and finished are left alone,
            // so an earlier finished recording stays usable.
            recorder?.release()
            recorder = null
            error = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d."
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start() else error = "\u0414\u043b\u044f \u0437\u0430\u043f\u0438\u0441\u0438 \u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d\u0443."
    }
    // Keyed on the lifecycle, so the observer is re-registered if the owner changes.
    DisposableEffect(lifecycle) {
        // Going to the background finishes the recording, which then remains usable.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) stop() }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Disposal releases without stop() and deletes the file, so no recording outlives the
            // composable.
            recorder?.release()
            recorder = null
            file?.delete()
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A single button toggles: it stops while recording, otherwise it starts at once if
        // RECORD_AUDIO is already granted, or else asks for the permission.
        OutlinedButton(
            onClick = {
                if (recorder != null) stop()
                else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) start()
                else permission.launch(Manifest.permission.RECORD_AUDIO)
            },
            enabled = enabled,
        ) { Text(if (recorder != null) "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c" else "\u0417\u0430\u043f\u0438\u0441\u0430\u0442\u044c \u0433\u043e\u043b\u043e\u0441") }
        if (finished) Button(
            onClick = {
                file?.let {
                    // The authority is the package name plus ".files"; getUriForFile throws unless
                    // a provider with that authority covers the file's directory.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", it)
                    onUse(uri)
                }
            },
            enabled = enabled,
        ) { Text("Проверить и использовать") }
    }
    // The message stays until the next successful start clears it.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
