/*
 * Holds shared model-layer helpers: builders and readers for org.json objects, price tiers and
 * badges for chat models, and the classification, labels, file types and status checks for
 * generated works. Pure functions turn ModelInfo, kind and status strings, and URLs into display
 * text or flags. The price path runs from chatExampleCostRub through chatPriceLevel to the badge
 * and warning helpers. Several kind checks build on isImageResultKind, isTtsResultKind and
 * isMusicResultKind, so their order in a when decides which one wins.
 */
package ru.ralmevia.app.model

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

const val RUB_PER_USD = 100.0

private const val CHAT_PRICE_EXAMPLE_INPUT_TOKENS = 10_000.0

private const val CHAT_PRICE_EXAMPLE_OUTPUT_TOKENS = 1_000.0

private val gpt6PickerOrder = listOf(
    "openai/gpt-6-luna",
    "openai/gpt-6-sol",
    "openai/gpt-6-astra",
)

/**
 * Lists raw terminal statuses; isWorkHistoryTerminal keeps its own wider set that also includes
 * "done" and "error".
 */
val terminalStates: Set<String> = setOf("completed", "failed", "canceled", "cancelled", "partial")

/**
 * Null values become JSONObject.NULL, so the key stays in the object with an explicit null instead
 * of being dropped by put.
 */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

/**
 * Returns the fallback both when the key is missing and when it holds JSON null.
 */
fun JSONObject.str(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * A missing array gives an empty list, and elements that are not objects are skipped.
 */
fun JSONObject.objectList(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: JSONArray()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

fun JSONObject.strings(key: String): List<String> {
    val array = optJSONArray(key) ?: JSONArray()
    return (0 until array.length()).map(array::getString)
}

/**
 * Makes a deep copy by serializing and parsing again, so later changes to the copy leave the
 * source untouched.
 */
fun JSONObject.copyJson(): JSONObject = JSONObject(toString())

/**
 * A model counts as free by its hint, an ":free" id suffix, or zero input and output prices.
 * Otherwise the tier comes from the example cost in roubles, with upper bounds 0.1, 0.5 and 2.0.
 */
fun ModelInfo.chatPriceLevel(): ChatPriceLevel {
    val isFree = priceHint.equals("free", ignoreCase = true)
        || id.endsWith(":free")
        || (inputPricePerMillionUsd == 0.0 && outputPricePerMillionUsd == 0.0)
    if (isFree) return ChatPriceLevel.FREE

    val exampleRub = chatExampleCostRub()
    return when {
        exampleRub < 0.1 -> ChatPriceLevel.LOW
        exampleRub < 0.5 -> ChatPriceLevel.MEDIUM
        exampleRub < 2.0 -> ChatPriceLevel.HIGH
        else -> ChatPriceLevel.VERY_HIGH
    }
}

/**
 * Prices a request of 10k input and 1k output tokens. For example, with 1 and 2 USD per million,
 * (10000 + 2000) / 1e6 = 0.012 USD, which is then scaled by chatMarkup and rubPerUsd. At 1 and
 * 100, that is 1.2 ₽, the HIGH tier.
 */
fun ModelInfo.chatExampleCostRub(): Double =
    (
        inputPricePerMillionUsd * CHAT_PRICE_EXAMPLE_INPUT_TOKENS +
            outputPricePerMillionUsd * CHAT_PRICE_EXAMPLE_OUTPUT_TOKENS
        ) / 1_000_000.0 * chatMarkup * rubPerUsd

fun ModelInfo.chatPriceBadge(): String {
    val level = chatPriceLevel()
    if (level == ChatPriceLevel.FREE) return "Бесплатно"
    // The token part is built from the constants, so it reads "10к+1к" for the current values.
    return "${level.label} · ~${"%.2f".format(chatExampleCostRub())} ₽ · ${CHAT_PRICE_EXAMPLE_INPUT_TOKENS.toInt() / 1000}к+${CHAT_PRICE_EXAMPLE_OUTPUT_TOKENS.toInt() / 1000}к токенов"
}

fun ModelInfo.chatPriceWarning(): String? {
    val level = chatPriceLevel()
    // Only the HIGH and VERY_HIGH tiers return their warning. Lower tiers return null.
    return level.warning.takeIf { level == ChatPriceLevel.HIGH || level == ChatPriceLevel.VERY_HIGH }
}

/**
 * The warning shows only for a non-null model other than the one whose warning was dismissed.
 */
fun shouldShowChatPriceWarning(modelId: String?, dismissedModelId: String?, warning: String?): Boolean =
    !warning.isNullOrBlank() && modelId != null && modelId != dismissedModelId

fun chatModelImageCapabilityLabel(model: ModelInfo): String =
    if (model.supportsVision) "🖼" else ""

fun shouldShowChatPhotoPicker(model: ModelInfo?): Boolean = model?.supportsVision == true

/**
 * This free test also matches "бесплат" in the hint but skips the zero-price check used by
 * chatPriceLevel, so the two can disagree.
 */
fun groupChatModels(models: List<ModelInfo>): List<Pair<String, List<ModelInfo>>> {
    val isFree = { model: ModelInfo ->
        model.priceHint.equals("free", ignoreCase = true) ||
            model.priceHint.contains("бесплат", ignoreCase = true) ||
            model.id.endsWith(":free")
    }
    val free = models.filter(isFree)
    val proRaw = models.filterNot(isFree)
    // The reordering applies only when all three ids are present. They are pulled out and put back
    // in list order at the position of the first one. For example, [A, sol, B, luna, astra]
    // becomes [A, luna, sol, astra, B].
    val pro = if (gpt6PickerOrder.all { id -> proRaw.any { it.id == id } }) {
        val byId = proRaw.associateBy { it.id }
        val ordered = gpt6PickerOrder.mapNotNull(byId::get)
        val firstGpt6Index = proRaw.indexOfFirst { gpt6PickerOrder.contains(it.id) }
        val others = proRaw.filterNot { gpt6PickerOrder.contains(it.id) }
        val insertAt = firstGpt6Index.coerceIn(0, others.size)
        others.take(insertAt) + ordered + others.drop(insertAt)
    } else {
        proRaw
    }
    // Empty groups are left out, so the result has zero, one or two sections.
    return buildList {
        if (free.isNotEmpty()) add("Бесплатные" to free)
        if (pro.isNotEmpty()) add("PRO" to pro)
    }
}

fun isImageResultKind(kind: String): Boolean =
    kind == "advertising_image"
        || kind.startsWith("image_")
        || kind in setOf("image", "image_gen", "image_edit")

fun shouldShowImageResultPreview(kind: String, status: String, resultUrl: String?): Boolean =
    shouldShowOperationImagePreview(
        isImageResult = isImageResultKind(kind),
        status = status,
        resultUrl = resultUrl,
    )

/**
 * Status is trimmed and lowercased, so " Done " still counts as finished.
 */
fun shouldShowOperationImagePreview(isImageResult: Boolean, status: String, resultUrl: String?): Boolean =
    isImageResult &&
        status.trim().lowercase() in setOf("completed", "done") &&
        !resultUrl.isNullOrBlank()

fun isTtsResultKind(kind: String): Boolean = kind == "tts" || kind.startsWith("tts_")

fun isMusicResultKind(kind: String): Boolean = kind == "music" || kind.startsWith("music_")

fun resultMimeTypeForWork(kind: String): String? = when {
    isTtsResultKind(kind) -> "audio/wav"
    isMusicResultKind(kind) -> "audio/mpeg"
    isImageResultKind(kind) -> "image/*"
    else -> null
}

/**
 * Music is checked before TTS, and image URLs go through imageResultExtension.
 */
fun resultFileExtensionForWork(kind: String, resultUrl: String?): String = when {
    isMusicResultKind(kind) -> "mp3"
    isTtsResultKind(kind) -> "wav"
    isImageResultKind(kind) -> resultUrl?.let(::imageResultExtension) ?: "png"
    else -> resultUrl?.substringBefore('?')?.substringBefore('#')?.substringAfterLast('/')?.substringAfterLast('.', "bin") ?: "bin"
}

/**
 * Only the exact kind "tts" is split by the dialog flag. Every other kind passes through
 * unchanged.
 */
fun operationKindForWork(kind: String, isDialog: Boolean): String =
    if (kind == "tts") if (isDialog) "tts_dialog" else "tts_single" else kind

fun isFailedWorkStatus(status: String): Boolean =
    status.trim().lowercase() in setOf("failed", "error")

fun shouldShowWorkEditAction(kind: String): Boolean =
    kind == "advertising_image" || isImageResultKind(kind)

fun ttsOperationTitle(kind: String, status: String): String = when (status.lowercase()) {
    "completed", "done" -> "Озвучка готова"
    "failed", "error" -> "Не удалось создать озвучку"
    else -> if (kind == "tts_dialog") "Создаётся диалог" else "Создаётся озвучка"
}

fun matchesFavoritesFilter(filter: WorksFilter, favorite: Boolean): Boolean =
    filter != WorksFilter.FAVORITES || favorite

fun workCostLabel(costUsd: Double?): String =
    costUsd?.let { "Списано ${formatRub(it)}" } ?: "Стоимость недоступна"

fun isWorkHistoryTerminal(status: String): Boolean =
    status.trim().lowercase() in setOf(
        "completed", "done", "failed", "error", "cancelled", "canceled", "partial",
    )

/**
 * The dialog check on "tts" must stay above the plain "tts" branch, or dialogs would be labelled
 * as single voiceovers.
 */
fun localizedWorkKind(kind: String, isDialog: Boolean = false): String = when {
    kind == "advertising_image" -> "Рекламная картинка"
    kind in setOf("image_generate", "image_gen") -> "Генерация картинки"
    kind == "image_edit" -> "Редактирование картинки"
    kind in setOf("studio_product", "studio_batch") -> "Фото товара"
    kind == "studio_person" -> "Фото персонажа"
    kind in setOf("music", "music_generate") -> "Музыка"
    kind in setOf("voice", "voice_clone") -> "Голос"
    kind == "tts" && isDialog -> "Диалог"
    kind in setOf("tts", "tts_single") -> "Озвучка"
    kind == "tts_dialog" -> "Диалог"
    else -> "Другая работа"
}

/**
 * If the value does not parse as an offset date-time, the text before its first dot is returned,
 * or the whole string when there is no dot.
 */
fun formatWorkDate(value: String): String = runCatching {
    OffsetDateTime.parse(value)
        .atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("ru")))
}.getOrElse { value.substringBefore('.') }

/**
 * Matching is case-insensitive on the path only, and unknown extensions fall back to "png".
 */
fun imageResultExtension(url: String): String {
    val path = url.substringBefore('?').substringBefore('#').lowercase()
    return when {
        path.endsWith(".jpg") || path.endsWith(".jpeg") -> "jpg"
        path.endsWith(".webp") -> "webp"
        path.endsWith(".gif") -> "gif"
        else -> "png"
    }
}

fun imageResultMimeType(url: String): String = when (imageResultExtension(url)) {
    "jpg" -> "image/jpeg"
    "webp" -> "image/webp"
    "gif" -> "image/gif"
    else -> "image/png"
}

/**
 * The when is used as an expression without else, so adding an AppTab value forces a new branch
 * here.
 */
fun AppUiState.sameVisibleMainScreenAs(other: AppUiState): Boolean {
    // Compares only the shared chrome and the fields shown on the active tab.
    if (activeTab != other.activeTab ||
        balance != other.balance ||
        errorMessage != other.errorMessage ||
        activeOperation != other.activeOperation ||
        quote != other.quote ||
        advertisingBusy != other.advertisingBusy) return false

    return when (activeTab) {
        AppTab.HOME -> activeOperationsCount == other.activeOperationsCount &&
            recentWorks == other.recentWorks
        AppTab.CHAT -> conversations == other.conversations &&
            activeConversationId == other.activeConversationId &&
            messages == other.messages &&
            isSending == other.isSending &&
            availableModels == other.availableModels &&
            selectedModelId == other.selectedModelId &&
            webSearchEnabled == other.webSearchEnabled
        AppTab.CREATE -> selectedCreation == other.selectedCreation
        AppTab.WORKS -> works == other.works &&
            worksFilter == other.worksFilter &&
            worksLoading == other.worksLoading &&
            worksLoadingMore == other.worksLoadingMore &&
            worksHasMore == other.worksHasMore &&
            worksError == other.worksError &&
            worksQuery == other.worksQuery
        AppTab.PROFILE -> accountName == other.accountName &&
            ledger == other.ledger &&
            topupTickets == other.topupTickets &&
            supportTickets == other.supportTickets &&
            themeMode == other.themeMode &&
            profileHistoryLoading == other.profileHistoryLoading &&
            profileHistoryLoaded == other.profileHistoryLoaded &&
            ledgerError == other.ledgerError &&
            topupTicketsError == other.topupTicketsError &&
            supportTicketsError == other.supportTicketsError
    }
}

/**
 * A null or unknown stored name falls back to SYSTEM.
 */
fun themeModeFromStoredName(value: String?): ThemeMode =
    ThemeMode.entries.firstOrNull { it.name == value } ?: ThemeMode.SYSTEM

fun isAdvisoryImageQuote(kind: String): Boolean = kind == "image_generate"

/**
 * Uses the fixed RUB_PER_USD rate, not the per-model rubPerUsd. For example, 0.012 USD gives "1.20
 * ₽", with the decimal separator set by the default locale.
 */
fun formatRub(usd: Double): String = "%.2f ₽".format(usd * RUB_PER_USD)

/**
 * Zero and negative amounts both show as "0.00 ₽".
 */
fun formatRubOrZero(usd: Double): String =
    if (usd <= 0.0) "0.00 ₽" else formatRub(usd)
