package com.myapp.util

import java.util.Locale

// Locale.US keeps the digits Latin whatever the device locale is.
object NumberUtils {
    fun formatLatin(number: Int): String = String.format(Locale.US, "%d", number)
    fun formatLatin(number: Long): String = String.format(Locale.US, "%d", number)
    /**
     * decimalPlaces must be non-negative; for example, 3.14159 with 2 gives "3.14".
     */
    fun formatLatin(number: Double, decimalPlaces: Int = 2): String = String.format(Locale.US, "%.${decimalPlaces}f", number)
}
