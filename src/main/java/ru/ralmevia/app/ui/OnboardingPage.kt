/*
 * Holds the text and emoji shown on one onboarding page.
 */
package ru.ralmevia.app.ui

internal data class OnboardingPage(val title: String, val subtitle: String, val emoji: String)
