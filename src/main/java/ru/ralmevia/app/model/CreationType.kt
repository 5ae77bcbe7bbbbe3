/*
 * Holds the fixed catalog of creation options. Each entry pairs display text, a price hint string,
 * a drawable resource and a Material icon with an enabled flag. Enabled defaults to true, so only
 * entries that pass false explicitly are turned off.
 */
package ru.ralmevia.app.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.ui.graphics.vector.ImageVector
import ru.ralmevia.app.R

/**
 * priceHint is free display text, not a parsed amount; illustrationRes holds a drawable resource
 * id from R.
 */
enum class CreationType(
    val title: String,
    val description: String,
    val priceHint: String,
    val illustrationRes: Int,
    val icon: ImageVector,
    val enabled: Boolean = true,
) {
    IMAGE(
        "Картинка",
        "Сгенерируйте изображение по описанию",
        "от 5 монет",
        R.drawable.creation_image,
        Icons.Filled.AutoAwesome,
    ),
    /**
     * The trailing false overrides the enabled default, so this entry is disabled.
     */
    VIDEO("Видео", "Скоро", "—", R.drawable.creation_video, Icons.Filled.Movie, false),
    /**
     * Disabled; its description sends users to the chat tab instead.
     */
    TEXT(
        "Текст",
        "Текст создаётся во вкладке «Чат»",
        "Откройте чат",
        R.drawable.creation_text,
        Icons.Filled.TextFields,
        false,
    ),
    /**
     * EDIT reuses the camera illustration rather than having one of its own.
     */
    EDIT("Редактирование", "Изменить готовое изображение по инструкции", "от 4 монет", R.drawable.creation_camera, Icons.Filled.Edit),
    /**
     * ADVERTISING_IMAGE, STUDIO_PRODUCT and STUDIO_PERSON share the studio illustration, and only
     * this one of the three is enabled.
     */
    ADVERTISING_IMAGE("Рекламная картинка", "Помощник подготовит задание и надписи для товара", "от 5 монет", R.drawable.creation_studio, Icons.Filled.Campaign),
    STUDIO_PRODUCT("Фото товара", "Создание фото товара пока недоступно", "Скоро", R.drawable.creation_studio, Icons.Filled.CameraAlt, false),
    STUDIO_PERSON("Портрет", "Создание портрета пока недоступно", "Скоро", R.drawable.creation_studio, Icons.Filled.AutoAwesome, false),
    /**
     * All five music entries share one illustration and are all disabled.
     */
    MUSIC_VOCAL("Песня с вокалом", "Скоро", "—", R.drawable.creation_music, Icons.Filled.RecordVoiceOver, false),
    MUSIC_INSTRUMENTAL("Инструментал", "Скоро", "—", R.drawable.creation_music, Icons.Filled.MusicNote, false),
    MUSIC_OWN_LYRICS("Свой текст", "Скоро", "—", R.drawable.creation_music, Icons.Filled.TextFields, false),
    MUSIC_EXTEND("Продлить трек", "Скоро", "—", R.drawable.creation_music, Icons.Filled.MusicNote, false),
    MUSIC_COVER("Кавер", "Скоро", "—", R.drawable.creation_music, Icons.Filled.Brush, false),
    /**
     * Both voice entries stay enabled and give their price per 1000 characters in rubles rather
     * than coins.
     */
    TTS_SINGLE("Озвучка текста", "Один голос, длинный текст", "от 1 ₽/1000 символов", R.drawable.creation_voice, Icons.Filled.Mic),
    TTS_DIALOG("Диалог", "Два участника и два выбранных голоса", "от 1 ₽/1000 символов", R.drawable.creation_voice, Icons.Filled.RecordVoiceOver),
}
