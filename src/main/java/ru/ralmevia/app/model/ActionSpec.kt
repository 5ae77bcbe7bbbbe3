package ru.ralmevia.app.model

/**
 * An action offered on a collection; nothing reads its members yet.
 */
class ActionSpec
