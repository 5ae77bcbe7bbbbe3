/*
 * Pins how groupChatModels sorts models into a free group and a PRO group, and how chatPriceLevel
 * places a model's example cost in rubles into a level.
 */
package ru.ralmevia.app.model

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatModelsTest {
    /**
     * By default a model is hinted "PRO" and has both prices at zero.
     */
    private fun model(id: String, hint: String = "PRO", input: Double = 0.0, output: Double = 0.0) =
        ModelInfo(id, id, "", hint, inputPricePerMillionUsd = input, outputPricePerMillionUsd = output)

    @Test
    fun groupsFreeModelsFirstAndOrdersTheGpt6TrioWhereItFirstAppears() {
        // Each of these is free for a different reason: the hint "free", the hint "Бесплатно", or
        // an id ending in ":free".
        val free = listOf(model("a", hint = "free"), model("b", hint = "Бесплатно"), model("c:free"))
        val pro = listOf(model("x"), model("openai/gpt-6-sol"), model("y"), model("openai/gpt-6-luna"), model("openai/gpt-6-astra"))
        val groups = groupChatModels(listOf(pro[0], free[0], pro[1], free[1], pro[2], pro[3], free[2], pro[4]))
        assertEquals(listOf("Бесплатные", "PRO"), groups.map { it.first })
        assertEquals(listOf("a", "b", "c:free"), groups[0].second.map { it.id })
        // The whole GPT-6 trio is moved to where its first member, sol, appeared (just after x)
        // and reordered as luna, sol, astra; y keeps its place after them.
        assertEquals(listOf("x", "openai/gpt-6-luna", "openai/gpt-6-sol", "openai/gpt-6-astra", "y"), groups[1].second.map { it.id })

        // Without the whole trio the order stays as sent; a zero price alone does not make a model free here.
        val partial = groupChatModels(listOf(model("openai/gpt-6-sol"), model("x"), model("openai/gpt-6-luna")))
        assertEquals(listOf("PRO" to listOf("openai/gpt-6-sol", "x", "openai/gpt-6-luna")), partial.map { (name, list) -> name to list.map { it.id } })
    }

    @Test
    fun priceLevelFollowsTheExampleCostInRubles() {
        // 10k input + 1k output tokens, markup 1.8, 100 ₽/$
        val levels = listOf(
            model("zero"),                                   // 0 ₽: two zero prices count as free
            model("mini", input = 0.02, output = 0.1),       // 0.054 ₽
            model("luna", input = 0.05, output = 0.4),       // 0.162 ₽
            model("astra", input = 0.2, output = 0.8),       // 0.504 ₽
            model("sol", input = 1.25, output = 10.0),       // 4.05 ₽
            model("paid:free", input = 1.25, output = 10.0), // free by its id
        ).map { it.chatPriceLevel() }
        assertEquals(
            listOf(ChatPriceLevel.FREE, ChatPriceLevel.LOW, ChatPriceLevel.MEDIUM, ChatPriceLevel.HIGH, ChatPriceLevel.VERY_HIGH, ChatPriceLevel.FREE),
            levels,
        )
        // Four times the rate turns luna's 0.162 ₽ into 0.648 ₽, which puts it at HIGH, the same
        // level as astra's 0.504 ₽.
        assertEquals(ChatPriceLevel.HIGH, model("luna", input = 0.05, output = 0.4).copy(rubPerUsd = 400.0).chatPriceLevel())
    }
}
