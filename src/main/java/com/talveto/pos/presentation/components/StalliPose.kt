package com.talveto.pos.presentation.components

/**
 * Stalli's mood poses, each with a stable string [key].
 */
enum class StalliPose(val key: String) {
    /**
     * Keys are declared apart from constant names, so renaming a constant leaves its key
     * unchanged.
     */
    Welcome("welcome"),
    Thinking("thinking"),
    Menu("menu"),
    Connect("connect"),
    Celebrate("celebrate"),
    Care("care"),
}
