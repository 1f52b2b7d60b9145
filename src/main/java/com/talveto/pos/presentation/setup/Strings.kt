package com.talveto.pos.presentation.setup

/** Fixed labels of the first-run business step. */
internal object Strings {
    const val BusinessNameLabel = "Business name"
    const val SetupContinue = "Continue"
    const val Back = "Back"
}
