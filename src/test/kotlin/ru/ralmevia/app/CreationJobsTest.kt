/*
 * Runs two full creation flows from the Create tab against the stub: speech synthesis, and an
 * advertising image. The flows use JobsTestBase helpers. ready() first puts off the update prompt
 * and waits for the account to load. The tests then check the stub's request counts with
 * received().
 */
package ru.ralmevia.app

import org.junit.Assert.assertTrue
import org.junit.Test

class CreationJobsTest : JobsTestBase() {
    @Test
    fun speechInOneVoiceAndAsADialogOfTwoVoices() {
        ready()
        openEditor("Озвучка текста")
        type("Текст для озвучки", "Добрый вечер, это проверка озвучки.")
        choose("Голос", "Charon")
        // last is true because the Create tab itself is also labelled Создать, and the editor's
        // button is the later match.
        tap("Создать", last = true)
        seen("Озвучка готова")
        assertTrue(shown("Открыть результат"))
        tap("Назад")
        openEditor("Диалог")
        type("Диалог", "Маша: Привет!\nПетя: Здравствуй!")
        choose("Голос первого участника", "Aoede")
        choose("Голос второго участника", "Aoede")
        tap("Создать", last = true)
        // A dialog with the same voice for both speakers is refused, so the second voice has to be
        // changed first.
        dismiss("Для диалога выбери два разных голоса.")
        choose("Голос второго участника", "Puck")
        tap("Создать", last = true)
        seen("Озвучка готова")
        // There are two synthesis jobs, one with a single voice and one dialog. Together their
        // status polling must reach at least four GET requests.
        assertTrue(received("POST /tts/synthesize") == 2 && received("GET /tts/job/") >= 4)
    }

    @Test
    fun advertisingImageFromBriefToSubmittedOperation() {
        ready()
        openEditor("Рекламная картинка")
        type("Название товара *", "Чайник Заря")
        type("Цена", "990 ₽")
        pickPhoto("Добавить")
        seen("Убрать")
        tap("Сбросить черновик")
        gone("Убрать")
        repeat(2) { pickPhoto("Добавить"); waitOnMain { count("Убрать") == it + 1 } } // product, style
        tap("Убрать", last = true)
        // Now one reference is left. The draft reset and this removal add up to two DELETE
        // requests.
        waitOnMain { count("Убрать") == 1 && received("DELETE /image/advertising/references/") == 2 }
        tap("Подготовить задание")
        seen("• 990 ₽", substring = false) // the brief's exact texts in the assistant's idea
        type("Задание для генерации", "Чайник Заря на светлой кухне, крупная надпись «990 ₽»")
        tap("Утвердить задание")
        seen("Задание утверждено")
        seen("на светлой кухне") // the edited prompt is the approved one
        tap("Продолжить")
        seen("Цена:")
        tap("Продолжить")
        seen("Статус: готово")
        // Two quotes were requested and only one operation was submitted. The work then appears
        // under its type's name.
        assertTrue(received("POST /quotes") == 2 && received("POST /operations") == 1 && shown("Рекламная картинка"))
    }
}
