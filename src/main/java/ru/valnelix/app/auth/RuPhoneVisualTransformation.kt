/*
 * Shows up to ten raw input characters as "(XXX) XXX-XX-XX" while the stored text stays unchanged.
 * filter builds the shown string alongside a list that holds, for each shown character, its raw
 * index or -1 for an inserted separator, and the offset mapping reads that list.
 */
package ru.valnelix.app.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

internal class RuPhoneVisualTransformation : VisualTransformation {
        override fun filter(text: AnnotatedString): TransformedText {
            val raw = text.text
            val builder = StringBuilder()
            val offsetMap = mutableListOf<Int>()

            fun appendChar(ch: Char, sourceIndex: Int?) {
                builder.append(ch)
                offsetMap += (sourceIndex ?: -1)
            }

            var i = 0
            // Separators are added as each group fills, so raw "916" shows as "(916) "; characters
            // past the tenth are dropped.
            if (raw.isNotEmpty()) appendChar('(', null)
            while (i < raw.length && i < 3) {
                appendChar(raw[i], i)
                i += 1
            }
            if (raw.length >= 3) {
                appendChar(')', null)
                appendChar(' ', null)
            }
            while (i < raw.length && i < 6) {
                appendChar(raw[i], i)
                i += 1
            }
            if (raw.length >= 6) appendChar('-', null)
            while (i < raw.length && i < 8) {
                appendChar(raw[i], i)
                i += 1
            }
            if (raw.length >= 8) appendChar('-', null)
            while (i < raw.length && i < 10) {
                appendChar(raw[i], i)
                i += 1
            }

            val offsetMapping = object : androidx.compose.ui.text.input.OffsetMapping {
                override fun originalToTransformed(offset: Int): Int {
                    // Example with raw "916" and map [-1,0,1,2,-1,-1]: offset 0 gives 1, just
                    // after the parenthesis, and the end offset 3 has no entry, so it falls back
                    // to 6.
                    val index = offsetMap.indexOfFirst { it == offset }
                    return if (index == -1) builder.length else index
                }

                override fun transformedToOriginal(offset: Int): Int {
                    // A separator position, or one past the shown text, maps to raw.length, which
                    // puts the cursor at the end of the raw text.
                    val original = offsetMap.getOrNull(offset)
                    return if (original == null || original < 0) raw.length else original
                }
            }

            return TransformedText(AnnotatedString(builder.toString()), offsetMapping)
        }
    }
