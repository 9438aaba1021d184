package app.util.compat

import android.util.Half

/**
 * Converts the specified value to a half-precision float.
 *
 * @return Returns a new Half instance.
 */
@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O)
inline fun Short.toHalf(): Half {
    // The Short is taken as the raw 16-bit half-precision bit pattern, not as a number to convert.
    return Half.valueOf(this)
}

@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O)
inline fun Float.toHalf(): Half {
    return Half.valueOf(this)
}

@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O)
inline fun Double.toHalf(): Half {
    // Narrows to Float first, so the value is rounded twice: Double to Float, then Float to Half.
    return Half.valueOf(this.toFloat())
}

/**
 * Returns a Half object holding the half-precision float value of the specified string.
 *
 * @return Returns a Half object holding the half-precision float value specified
 * by this string.
 */
@androidx.annotation.RequiresApi(android.os.Build.VERSION_CODES.O)
inline fun String.toHalf(): Half {
    // Malformed text makes Half parsing throw NumberFormatException.
    return Half.valueOf(this)
}
