// Stand-in for the DantSu ESC/POS library (JitPack only, not served here): own code written from the app's calls.
package com.dantsu.escposprinter.exceptions

import java.io.IOException

/** A printer connection could not be opened or written. */
class EscPosConnectionException(message: String, cause: Throwable? = null) : IOException(message, cause)
