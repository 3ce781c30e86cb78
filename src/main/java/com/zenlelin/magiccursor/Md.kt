/*
 * Converts a small subset of Markdown into styled Android text, one source line at a time. Fence
 * lines switch a monospace code mode; headings become bold and enlarged; bullet and numbered items
 * get margin spans; horizontal rules are dropped; every other line passes straight to inline().
 * inline() turns bold, code and italic markers into spans and is shared by all branches except
 * code blocks. The palette supplies the code background and bullet colour, and density converts
 * the dp margins to pixels.
 */
package com.zenlelin.magiccursor

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan

/** Markdown rendering into a SpannableStringBuilder. */
object Md {
    fun render(src: String, p: Palette, density: Float): SpannableStringBuilder {
        val out = SpannableStringBuilder()
        var inCode = false
        // Carriage returns are removed first, so CRLF input splits into the same lines as LF
        // input.
        val lines = src.replace("\r", "").split("\n")
        lines.forEachIndexed { i, raw ->
            val line = raw.trimEnd()
            // A fence line outputs nothing and only flips inCode, so an unclosed fence styles
            // every later line as code.
            if (line.trimStart().startsWith("```")) {
                inCode = !inCode
                return@forEachIndexed
            }
            val st = out.length
            if (inCode) {
                out.append(line)
                out.setSpan(TypefaceSpan("monospace"), st, out.length, 0)
                out.setSpan(BackgroundColorSpan(p.code), st, out.length, 0)
                // Code lines add their own newline and return early, skipping the shared separator
                // at the end of the loop.
                out.append("\n")
                return@forEachIndexed
            }
            val trimmed = line.trimStart()
            // Each two leading spaces become 14 dp of margin further down, e.g. 4 spaces gives 4 /
            // 2 * 14 = 28 dp; odd counts round down.
            val indent = line.length - trimmed.length
            val h = Regex("^(#{1,6})\\s+(.*)").find(trimmed)
            val ul = Regex("^[-*+•]\\s+(.*)").find(trimmed)
            val ol = Regex("^(\\d+[.)])\\s+(.*)").find(trimmed)
            when {
                h != null -> {
                    // The previous line already ended with a newline, so one more gives a blank
                    // line before the heading, unless a blank line is already there.
                    if (out.isNotEmpty() && !out.endsWith("\n\n")) out.append("\n")
                    val s0 = out.length
                    inline(out, h.groupValues[2].replace("**", ""))
                    out.setSpan(StyleSpan(Typeface.BOLD), s0, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Levels 1–2 (# and ##) scale to 1.3x; levels 3–6 scale to 1.15x.
                    val sc = if (h.groupValues[1].length <= 2) 1.3f else 1.15f
                    out.setSpan(RelativeSizeSpan(sc), s0, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                ul != null -> {
                    val s0 = out.length
                    inline(out, ul.groupValues[1])
                    out.setSpan(LeadingMarginSpan.Standard((indent / 2 * 14 * density).toInt()), s0, out.length, 0)
                    out.setSpan(BulletSpan((10 * density).toInt(), p.text), s0, out.length, 0)
                }
                ol != null -> {
                    val s0 = out.length
                    out.append(ol.groupValues[1]).append(" ")
                    inline(out, ol.groupValues[2])
                    val ind = indent / 2 * 14
                    // The first line starts at ind + 4 dp and wrapped lines at ind + 20 dp, so
                    // continuation text sits past the number.
                    out.setSpan(LeadingMarginSpan.Standard(((ind + 4) * density).toInt(), ((ind + 20) * density).toInt()), s0, out.length, 0)
                }
                // A rule adds no text, but the separator below still runs, so it leaves an empty
                // line.
                Regex("^(-{3,}|\\*{3,}|_{3,})$").matches(trimmed) -> { /* hr: drop */ }
                else -> inline(out, trimmed)
            }
            // Separators go between lines only, never after the last source line.
            if (i < lines.size - 1) out.append("\n")
        }
        // Trailing newlines, for example from a closing code block or blank final lines, are
        // stripped.
        while (out.isNotEmpty() && out[out.length - 1] == '\n') out.delete(out.length - 1, out.length)
        return out
    }

    /**
     * Bold comes before italic in the alternation, so "**x**" is never read as two italics.
     * Single-star italic needs a non-space first character, so "a * b" stays plain. No match may
     * contain its own delimiter, so styles don't nest.
     */
    private val INLINE = Regex("(\\*\\*[^*]+\\*\\*|__[^_]+__|`[^`]+`|\\*[^*\\s][^*]*\\*)")

    /**
     * Copies text between matches unchanged and each match without its markers; e.g. "a **b** c"
     * appends "a b c" with bold on "b".
     */
    private fun inline(out: SpannableStringBuilder, text: String) {
        var last = 0
        INLINE.findAll(text).forEach { m ->
            out.append(text.substring(last, m.range.first))
            val tok = m.value
            val s = out.length
            when {
                tok.startsWith("**") || tok.startsWith("__") -> {
                    out.append(tok.substring(2, tok.length - 2))
                    out.setSpan(StyleSpan(Typeface.BOLD), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                tok.startsWith("`") -> {
                    out.append(tok.substring(1, tok.length - 1))
                    out.setSpan(TypefaceSpan("monospace"), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                else -> {
                    out.append(tok.substring(1, tok.length - 1))
                    out.setSpan(StyleSpan(Typeface.ITALIC), s, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // range.last is inclusive, so +1 resumes right after the closing marker.
            last = m.range.last + 1
        }
        out.append(text.substring(last))
    }
}
