/*
 * Builds the form for an advertising image: product fields, a model and its options, up to three
 * reference photos, then the step-by-step flow of preparing, approving and pricing a prompt. The
 * screen owns no data of its own except the role awaiting a photo pick. Every value arrives as a
 * parameter, and every edit goes out through a callback, so the caller must feed changes back for
 * the screen to show them. The lower part of the list depends on `preview` and `approved`. With no
 * preview it shows a prepare button; with an unapproved preview, an approve button; once approved,
 * the estimate, an optional quote and the continue button. `AdOptionField` is the one read-only
 * dropdown shared by the model, aspect-ratio and size pickers.
 */
package ru.ralmevia.app.ui

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.AdvertisingPromptPreview
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.ImageModelInfo
import ru.ralmevia.app.model.Quote
import ru.ralmevia.app.model.formatRub

/**
 * Stateless apart from `roleToUpload`: `params`, `references`, `preview`, `quote` and `approved`
 * all belong to the caller. An edit that the caller does not write back leaves the field unchanged
 * on the next recomposition.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AdvertisingCreationScreen(
    params: Map<String, String>,
    models: List<ImageModelInfo>,
    selectedModelId: String,
    balance: Double,
    references: List<AdvertisingReference>,
    preview: AdvertisingPromptPreview?,
    quote: Quote?,
    busy: Boolean,
    errorMessage: String?,
    approved: Boolean,
    onSetParam: (String, String) -> Unit,
    onSelectModel: (String) -> Unit,
    onUpload: (String, String) -> Unit,
    onRemove: (String) -> Unit,
    onPrepare: () -> Unit,
    onApprove: (String) -> Unit,
    onEditPrompt: (String) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onDiscard: () -> Unit,
) {
    val context = LocalContext.current
    // One picker launcher serves all three reference rows, so each row stores its role here just
    // before launching. `rememberSaveable` keeps that role if the activity is recreated while the
    // system picker is in front.
    var roleToUpload by rememberSaveable { mutableStateOf("product") }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        val role = roleToUpload
        // A cancelled pick delivers null, and nothing is uploaded.
        if (uri == null) return@rememberLauncherForActivityResult
        // `getType` can return null; `orEmpty` turns that into a blank string, and `lowercase`
        // makes "IMAGE/PNG" compare as "image/png".
        val mimeType = context.contentResolver.getType(uri).orEmpty().lowercase()
        // A pick with a known non-image type is passed on as an "unsupported:<type>" marker instead of a URI
        if (mimeType.isBlank() || mimeType.startsWith("image/")) {
            onUpload(uri.toString(), role)
        } else {
            // Parameters after ';' are dropped. For example, "video/mp4; codecs=avc1" becomes
            // "unsupported:video/mp4".
            onUpload("unsupported:${mimeType.substringBefore(';')}", role)
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { AdvertisingTopBarTitle() },
                navigationIcon = { TopBarNavigation(onDiscard, onBack) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ProductSectionHeader() }
            // Each pair is a `params` key and its field label. The key also serves as the
            // `LazyColumn` item key, so keys must not repeat within the list. The trailing '*' on
            // the product name label is only text; this screen does not enforce the field.
            for ((key, label) in listOf(
                "product_name" to "Название товара *",
                "article" to "Артикул",
                "price" to "Цена",
                "offer" to "Предложение / акция",
                "description" to "Описание",
                "audience" to "Целевая аудитория",
                "brand_name" to "Бренд",
                "brand_colors" to "Цвета бренда (через запятую)",
                "style" to "Визуальный стиль",
            )) {
                item(key = key) { AdvertisingEditorField(label, key, params, onSetParam) }
            }

            item { ModelPicker(models, selectedModelId, onSelectModel) }
            item { ParamsSection(params, onSetParam) }
            item { ModelParamsSection(models, params, onSetParam, selectedModelId) }
            item { ReferencesSectionHeader() }
            // The "reference-" prefix keeps these item keys apart from the field keys above. Both
            // lists contain "style", and a repeated key in a `LazyColumn` throws at runtime.
            items(
                listOf(
                    "product" to "Товар — обязательно",
                    "style" to "Стиль",
                    "logo" to "Логотип",
                ),
                key = { "reference-${it.first}" },
                contentType = { "advertising_reference" },
            ) { (role, label) ->
                ReferenceRow(role, label, references, busy, { roleToUpload = role }, picker, context, onRemove)
            }
            // Before any preview exists, only the prepare button shows. After that, approval
            // switches the bottom of the list from the approve button to the estimate and continue
            // flow.
            if (preview == null) {
                item { PrepareSection(busy, onPrepare) }
            } else {
                item { PreviewSectionHeader() }
                item { PreviewSection(preview) }
                item { PreviewTextHeader() }
                // One bullet row per exact text line, in the order the preview lists them. These
                // rows have no keys, so they are tracked by position.
                items(preview.exactText) { line -> ExactTextRow(line) }
                item { PromptSection(preview, onEditPrompt, approved) }
                if (preview.notes.isNotBlank()) item { NotesSection(preview) }
                if (approved) {
                    // The estimate falls back in three steps: the model's historical figure for
                    // this aspect ratio and size, then its `estCostUsd`, then 0.0. The last case
                    // also covers a `selectedModelId` that matches no model.
                    val model = models.firstOrNull { it.id == selectedModelId }
                    // The key has the form "<ratio>|<size>", for example "4:5|2K". It must match
                    // the keys of `historicalSamples` for the sample count to show.
                    val sampleKey = "${preview.aspectRatio}|${preview.size}"
                    val historical = model?.historicalEstimate(preview.aspectRatio, preview.size)
                    val estimateUsd = historical ?: model?.estCostUsd ?: 0.0
                    val samples = model?.historicalSamples?.get(sampleKey) ?: 0
                    // With an estimate of 0.04, the text reads "~" + `formatRub(0.04)` + " (около
                    // $0.0400)". Zero or less shows "Пока нет данных".
                    val estimateText =
                        if (estimateUsd > 0) "~${formatRub(estimateUsd)} (около $${"%.4f".format(estimateUsd)})" else "Пока нет данных"
                    // The quote appears above the estimate only once the caller has supplied one.
                    quote?.let { item { QuoteSection(it) } }
                    item {
                        EstimateSection(
                            estimateText,
                            samples,
                            estimateUsd,
                            balance,
                            busy,
                            onContinue,
                        )
                    }
                } else item { ApproveSection(busy, preview, onApprove) }
            }
            // The error message and progress bar always sit at the end of the list, whatever step
            // the flow is in.
            errorMessage?.let { item { ErrorSection(it) } }
            if (busy) {
                item { BusyIndicator() }
            }
        }
    }
}

/**
 * A read-only dropdown over (value, label) pairs. It shows the label of the option matching
 * `value`, or the raw value when nothing matches. Picking an item reports that item's value and
 * closes the menu. `expanded` is local state, so it resets when the field leaves composition.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun AdOptionField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // `onValueChange` ignores input, so the only way to change the value is through the menu.
        // `menuAnchor` ties the menu's position and width to this field.
        OutlinedTextField(
            value = options.firstOrNull { it.first == value }?.second ?: value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            readOnly = true,
            label = { AdOptionFieldLabel(label) },
            trailingIcon = { AdOptionFieldTrailingIcon(expanded) },
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // `onSelect` runs before the menu collapses. The new value only appears once the
            // caller passes it back as `value`.
            AdOptionMenu(options, { onSelect(it); expanded = false }, expanded)
        }
    }
}

@Composable
private fun AdvertisingEditorField(
    label: String,
    key: String,
    params: Map<String, String>,
    onSet: (String, String) -> Unit,
) {
    // A missing key shows an empty field. Every keystroke is sent as (key, text), and the field
    // displays only what `params` holds afterwards.
    val value = params[key].orEmpty()
    OutlinedTextField(
        value = value,
        onValueChange = { newValue -> onSet(key, newValue) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
    )
}

@Composable
private fun AdvertisingTopBarTitle() {
    Text("Рекламная картинка")
}

@Composable
private fun TopBarNavigation(onDiscard: () -> Unit, onBack: () -> Unit) {
    Row {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
        IconButton(onClick = onDiscard) { Icon(Icons.Filled.Delete, contentDescription = "Сбросить черновик") }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ProductSectionHeader() {
    SectionTitle("Товар и предложение")
}

@Composable
private fun ModelPicker(models: List<ImageModelInfo>, selectedModelId: String, onSelectModel: (String) -> Unit) {
    // Models are listed by id with their label. A selected id absent from `models` is shown as the
    // raw id.
    AdOptionField("Модель", selectedModelId, models.map { it.id to it.label }, onSelectModel)
}

@Composable
private fun ParamsSection(params: Map<String, String>, onSetParam: (String, String) -> Unit) {
    // When `params` has no aspect ratio, "1:1" is shown. That default is not written into `params`
    // until the user picks an option.
    AdOptionField(
        "Соотношение сторон",
        params["aspect_ratio"] ?: "1:1",
        listOf("1:1", "4:5", "3:4", "9:16", "16:9").map { it to it },
    ) { onSetParam("aspect_ratio", it) }
}

/** The sizes the selected model offers; 1K when it names none. */
@Composable
private fun ModelParamsSection(
    models: List<ImageModelInfo>,
    params: Map<String, String>,
    onSetParam: (String, String) -> Unit,
    selectedModelId: String,
) {
    // An unknown model, a null size list and an empty list all fall back to ["1K"]. The displayed
    // value defaults to "1K" separately, even when the model's list lacks that size.
    val sizes = models.firstOrNull { it.id == selectedModelId }?.sizes.orEmpty().ifEmpty { listOf("1K") }
    AdOptionField("Размер", params["size"] ?: "1K", sizes.map { it to it }) { onSetParam("size", it) }
}

@Composable
private fun ReferencesSectionHeader() {
    Column {
        SectionTitle("Фото")
        Text(
            "Фото товара обязательно; стиль и логотип — по желанию. Не больше трёх фото.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ReferenceRow(
    role: String,
    label: String,
    references: List<AdvertisingReference>,
    busy: Boolean,
    onPick: () -> Unit,
    picker: ActivityResultLauncher<PickVisualMediaRequest>,
    context: Context,
    onRemove: (String) -> Unit,
) {
    // Only the first reference with this role is shown, so this row treats each role as holding at
    // most one photo.
    val reference = references.firstOrNull { it.role == role }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        reference?.let {
            // The request is rebuilt only when the context or preview URL changes. `size(256)` has
            // Coil decode the image at about 256 px for the 56 dp thumbnail.
            val request = remember(context, it.previewUrl) { ImageRequest.Builder(context).data(it.previewUrl).size(256).build() }
            AsyncImage(
                model = request,
                contentDescription = label,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Text(label, modifier = Modifier.weight(1f))
        // The role is stored through `onPick` before the picker launches, so the result callback
        // tags the photo with this row's role. While `busy` is true, neither adding nor removing
        // is possible.
        if (reference == null) {
            OutlinedButton(
                onClick = {
                    onPick()
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                enabled = !busy,
            ) { Text("Добавить") }
        } else {
            // Removal is by `assetId`, not by role.
            TextButton(onClick = { onRemove(reference.assetId) }, enabled = !busy) { Text("Убрать") }
        }
    }
}

@Composable
private fun PrepareSection(busy: Boolean, onPrepare: () -> Unit) {
    Button(onClick = onPrepare, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Подготовить задание") }
}

@Composable
private fun PreviewSectionHeader() {
    SectionTitle("Идея помощника")
}

@Composable
private fun PreviewSection(preview: AdvertisingPromptPreview) {
    Column {
        if (preview.headline.isNotBlank()) Text(preview.headline, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        if (preview.subheadline.isNotBlank()) Text(preview.subheadline)
    }
}

@Composable
private fun PreviewTextHeader() {
    Text("Точные надписи на картинке", style = MaterialTheme.typography.labelLarge)
}

@Composable
private fun ExactTextRow(line: String) {
    Text("• $line")
}

@Composable
private fun PromptSection(preview: AdvertisingPromptPreview, onEditPrompt: (String) -> Unit, approved: Boolean) {
    // Edits still go to `onEditPrompt` after approval; approval only changes the label. The text
    // shown is always `preview.imagePrompt` as the caller supplies it.
    OutlinedTextField(
        value = preview.imagePrompt,
        onValueChange = onEditPrompt,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(if (approved) "Задание утверждено" else "Задание для генерации") },
        minLines = 4,
    )
}

@Composable
private fun NotesSection(preview: AdvertisingPromptPreview) {
    Text(preview.notes, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The exact price from the server; the next tap on "Продолжить" starts the generation. */
@Composable
private fun QuoteSection(quote: Quote) {
    Column {
        Text(
            "Цена: ${quote.formatPrice()}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // The server's `hasEnoughBalance` flag alone decides between the top-up warning and the
        // prompt to continue.
        if (!quote.hasEnoughBalance) {
            Text("Недостаточно средств. Пополните баланс.", color = MaterialTheme.colorScheme.error)
        } else {
            Text("Нажмите «Продолжить», чтобы запустить генерацию.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun EstimateSection(
    estimateText: String,
    samples: Int,
    estimateUsd: Double,
    balance: Double,
    busy: Boolean,
    onContinue: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Ориентировочная цена: $estimateText")
        // The sample count line is hidden when there is no history for this model, ratio and size.
        if (samples > 0) {
            Text("По $samples прошлым работам", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text("Баланс: ${formatRub(balance)}", style = MaterialTheme.typography.bodySmall)
        // With no estimate (0.0), this warning never shows for a balance of zero or more.
        if (estimateUsd > balance) {
            Text("Баланса может не хватить.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        Button(onClick = onContinue, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Продолжить") }
    }
}

@Composable
private fun ApproveSection(busy: Boolean, preview: AdvertisingPromptPreview, onApprove: (String) -> Unit) {
    // The prompt is read when the button is tapped, so edits made before approving are what gets
    // approved.
    Button(onClick = { onApprove(preview.imagePrompt) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text("Утвердить задание")
    }
}

@Composable
private fun ErrorSection(message: String) {
    Text(message, color = MaterialTheme.colorScheme.error)
}

@Composable
private fun BusyIndicator() {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
private fun AdOptionFieldLabel(label: String) {
    Text(label)
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun AdOptionFieldTrailingIcon(expanded: Boolean) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded)
}

@Composable
private fun AdOptionMenu(options: List<Pair<String, String>>, onSelect: (String) -> Unit, expanded: Boolean) {
    // Nothing renders while the menu is collapsed.
    if (!expanded) return
    options.forEach { (value, label) ->
        DropdownMenuItem(text = { Text(label) }, onClick = { onSelect(value) })
    }
}
