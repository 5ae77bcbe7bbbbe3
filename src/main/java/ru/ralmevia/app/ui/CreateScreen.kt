/*
 * Renders the creation catalog as one scrolling lazy list with a balance header, image types,
 * voice types, a chat card for TEXT and a disabled coming-soon group. The caller owns the current
 * selection and passes it back in as `selected`. A tap on an unselected enabled card reports it
 * through onSelectCreationType, and a second tap on the selected card calls onOpenEditor. Private
 * extension properties on CreationType give each type its drawable, title, description and price
 * hint. CreationCatalogCard reads these unless a caller passes an override string.
 */
package ru.ralmevia.app.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import ru.ralmevia.app.R
import ru.ralmevia.app.model.CreationType
import ru.ralmevia.app.model.formatRub

/** Catalog of creation types grouped into image, voice and coming-soon sections. */
@Composable
fun CreateScreen(
    modifier: Modifier,
    selected: CreationType,
    balance: Double,
    onSelectCreationType: (CreationType) -> Unit,
    onOpenEditor: (CreationType) -> Unit,
    onOpenChat: () -> Unit
) {
    // Context is read once and handed to every card, which uses it both to build Coil requests and
    // as a remember key.
    val context = LocalContext.current
    // remember with no keys keeps these lists stable across recompositions, and the list order is
    // the on-screen card order.
    val imageTypes = remember { listOf(CreationType.IMAGE, CreationType.EDIT, CreationType.ADVERTISING_IMAGE) }
    val voiceTypes = remember { listOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG) }
    // Three fixed entries come first, then every enum entry whose name starts with "MUSIC_", in
    // declaration order; if none match, only the three fixed ones are shown.
    val comingSoonTypes = remember {
        listOf(CreationType.STUDIO_PRODUCT, CreationType.STUDIO_PERSON, CreationType.VIDEO) +
            CreationType.entries.filter { it.name.startsWith("MUSIC_") }
    }
    // A single LazyColumn makes headers and cards scroll together, with the same 10dp gap between
    // every item, headers included.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { BalanceHeader(balance) }
        item { ImagesHeader() }
        // Keys are enum names, which stay unique because the three lists share no entries;
        // contentType lets enabled cards reuse each other's compositions.
        items(imageTypes, key = { it.name }, contentType = { "creation-enabled" }) { type ->
            CreationCatalogCard(type, selected, context) { if (type == selected) onOpenEditor(type) else onSelectCreationType(type) }
        }
        item { VoiceHeader() }
        items(voiceTypes, key = { it.name }, contentType = { "creation-enabled" }) { type ->
            CreationCatalogCard(type, selected, context) { if (type == selected) onOpenEditor(type) else onSelectCreationType(type) }
        }
        item { VoiceFooter() }
        // The chat card receives `selected`, so it gets the highlight when the selection is
        // CreationType.TEXT.
        item { ChatCard(selected, context, onOpenChat) }
        item { ComingSoonHeader() }
        // The click lambda is empty because these cards are built with enabled = false, and a
        // disabled Card ignores clicks.
        items(comingSoonTypes, key = { it.name }, contentType = { "creation-unavailable" }) { type ->
            CreationCatalogCard(type, selected, context, enabled = false) { }
        }
    }
}

@Composable
private fun BalanceHeader(balance: Double) {
    // The title takes the remaining width through weight, which keeps the balance pushed to the
    // right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Что создаём?",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        Text(
            "Баланс: ${formatRub(balance)}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
private fun ImagesHeader() {
    SectionLabel("Изображения")
}

@Composable
private fun VoiceHeader() {
    SectionLabel("Голос")
}

@Composable
private fun VoiceFooter() {
}

@Composable
private fun ComingSoonHeader() {
    SectionLabel("СКОРО")
}

/**
 * The 4dp top padding adds to the list's 10dp spacing, so each section label sits a little further
 * from the card above it.
 */
@Composable
private fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
private fun ChatCard(selected: CreationType, context: android.content.Context, onOpenChat: () -> Unit) {
    // Text is written in the chat tab, so this card leads there instead of to an editor.
    CreationCatalogCard(
        CreationType.TEXT,
        selected,
        context,
        overrideTitle = "Чат с нейросетью",
        overrideDescription = "Тексты, ответы на вопросы и разбор фото",
        overrideHint = "Открыть чат",
        onClick = onOpenChat
    )
}

/**
 * Non-null override strings replace the enum-derived title, description and hint; compact mode
 * hides description and hint, and uses a 44dp image instead of 68dp with 10dp padding instead of
 * 14dp.
 */
@Composable
private fun CreationCatalogCard(
    type: CreationType,
    selected: CreationType,
    context: Context,
    compact: Boolean = false,
    enabled: Boolean = true,
    overrideTitle: String? = null,
    overrideDescription: String? = null,
    overrideHint: String? = null,
    onClick: () -> Unit
) {
    val image = type.illustrationRes
    // Keyed on context and drawable id, so the request is rebuilt only when one of them changes.
    // The 320x240 size bounds how large the decoded bitmap is, and crossfade is off.
    val imageRequest = remember(context, image) {
        ImageRequest.Builder(context).data(image).size(320, 240).crossfade(false).build()
    }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = if (compact) 64.dp else 64.dp),
        enabled = enabled,
        shape = RoundedCornerShape(if (compact) 18.dp else 22.dp),
        border = if (type == selected && enabled) {
            BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.55f))
        } else null,
        colors = CardDefaults.cardColors(
            containerColor = if (type == selected && enabled) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            }
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the title text beside the image already names the
            // card; alpha 0.48 dims the image on disabled cards.
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier.size(if (compact) 44.dp else 68.dp).clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop,
                alpha = if (enabled) 1f else 0.48f
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) lets the text column fill the space between the image and the optional
            // trailing badge.
            Column(Modifier.weight(1f)) {
                // The title is limited to one line so long titles do not change the card's height.
                Text(
                    overrideTitle ?: type.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = if (compact) {
                        MaterialTheme.typography.titleSmall
                    } else {
                        MaterialTheme.typography.titleMedium
                    }
                )
                if (!compact) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        overrideDescription ?: type.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        overrideHint ?: type.priceHint,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
            // Only disabled cards show this trailing badge, which matches the section they are
            // listed under.
            if (!enabled) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "Скоро",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Several types share drawables: the advertising image and both studio types use the studio art,
 * and both TTS types use the voice art. Any entry not listed, such as the MUSIC_ ones, falls to
 * the music drawable.
 */
private val CreationType.illustrationRes: Int
    get() = when (this) {
        CreationType.IMAGE -> R.drawable.creation_image
        CreationType.EDIT -> R.drawable.creation_camera
        CreationType.ADVERTISING_IMAGE, CreationType.STUDIO_PRODUCT, CreationType.STUDIO_PERSON -> R.drawable.creation_studio
        CreationType.TTS_SINGLE, CreationType.TTS_DIALOG -> R.drawable.creation_voice
        CreationType.VIDEO -> R.drawable.creation_video
        else -> R.drawable.creation_music
    }

/**
 * Fixed display titles for the image, voice, studio and video types.
 */
private val CreationType.title: String
    get() = when (this) {
        CreationType.IMAGE -> "Картинка"
        CreationType.EDIT -> "Редактирование"
        CreationType.ADVERTISING_IMAGE -> "Рекламная картинка"
        CreationType.STUDIO_PRODUCT -> "Фото товара"
        CreationType.STUDIO_PERSON -> "Портрет"
        CreationType.TTS_SINGLE -> "Озвучка текста"
        CreationType.TTS_DIALOG -> "Диалог из двух голосов"
        CreationType.VIDEO -> "Видео"
        else -> title // the entry's own title, e.g. "Песня с вокалом"
    }

/**
 * The studio types carry their own "unavailable" wording, and every unlisted type, including TEXT,
 * gets the generic one. ChatCard replaces TEXT's description anyway.
 */
private val CreationType.description: String
    get() = when (this) {
        CreationType.IMAGE -> "Создай изображение по описанию"
        CreationType.EDIT -> "Загрузи изображение и опиши правки"
        CreationType.ADVERTISING_IMAGE -> "Подготовим идею и точные надписи для товара"
        CreationType.STUDIO_PRODUCT -> "Фото товара пока недоступно"
        CreationType.STUDIO_PERSON -> "Портрет пока недоступен"
        CreationType.TTS_SINGLE -> "Озвучь текст одним голосом"
        CreationType.TTS_DIALOG -> "Озвучь диалог двумя голосами"
        else -> "Пока недоступно"
    }

/**
 * Types without a pricing rule, including every coming-soon type, show the same text as the
 * disabled badge. TEXT's hint is replaced by ChatCard's override.
 */
private val CreationType.priceHint: String
    get() = when (this) {
        CreationType.IMAGE -> "Средняя цена прошлых работ — ориентир"
        CreationType.EDIT -> "Ориентировочная оценка до запуска"
        CreationType.ADVERTISING_IMAGE -> "Цена и баланс проверяются перед запуском"
        CreationType.TTS_SINGLE, CreationType.TTS_DIALOG -> "Цена зависит от длины текста"
        else -> "Скоро"
    }
