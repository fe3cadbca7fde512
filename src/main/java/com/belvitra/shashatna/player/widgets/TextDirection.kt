/*
 * Picks LTR or RTL from an explicit setting or from the text's first strongly directional
 * character, defaulting to RTL.
 */
package com.belvitra.shashatna.player.widgets

object TextDirection {

    fun detect(s: String?): TextDir {
        if (s.isNullOrEmpty()) return TextDir.RTL
        var i = 0
        while (i < s.length) {
            // Reads whole code points, so a surrogate pair counts once. Weak characters such as
            // digits are skipped, so "42 abc" becomes LTR at 'a'.
            val cp = s.codePointAt(i)
            when (Character.getDirectionality(cp)) {
                Character.DIRECTIONALITY_LEFT_TO_RIGHT,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
                Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> return TextDir.LTR
                Character.DIRECTIONALITY_RIGHT_TO_LEFT,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
                Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> return TextDir.RTL
            }
            i += Character.charCount(cp)
        }
        return TextDir.RTL
    }

    /**
     * Matching ignores case, so "RTL" works. Null or any other value, such as "auto", falls back
     * to detect(text).
     */
    fun resolve(direction: String?, text: String?): TextDir = when (direction?.lowercase()) {
        "rtl" -> TextDir.RTL
        "ltr" -> TextDir.LTR
        else -> detect(text)
    }
}
