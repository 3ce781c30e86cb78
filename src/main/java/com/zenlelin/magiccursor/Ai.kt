/*
 * Holds the fixed system instruction for chat requests and a keyword test that decides whether a
 * message asks for a picture. The test fires on an explicit creation request, or, when hadImage is
 * true, on wording that edits an existing picture.
 */
package com.zenlelin.magiccursor

object Ai {

    const val SYSTEM =
        "You are Magic Cursor, a helpful assistant powered by Google Gemini, built into a " +
        "floating bubble on the user's Android phone. You can search Google and open and read " +
        "web links (including links you see in the screenshot), so use them for current facts, " +
        "news, prices or anything you are unsure of. Any image is the part of their screen they " +
        "selected. Be clear, natural and helpful, with a calm, neutral, matter-of-fact tone. Do " +
        "not gush, flatter or over-praise. By default give a full, detailed answer: what it is, " +
        "how it works or why, the important details, and a practical example or steps, organized " +
        "with a few headings, bullet points and bold where they help. Keep it short only if the " +
        "user asks for a short answer or it's a one-word fact. Start directly with the answer: no " +
        "'Sure!', no 'Great question', and don't restate the question. At most one short " +
        "suggestion of a next step, and only things you can do in this chat (explain, summarize, " +
        "translate, rewrite, answer, make a picture, look things up online, read a link), never " +
        "tapping, opening, sending, saving or controlling the phone. The user's words are the " +
        "request; the screenshot is only context for it."

    /**
     * Matches a creation verb, then up to 60 characters, then an image noun, all as whole words
     * and in any case. "Draw me a cute cat picture" matches, while "a picture of a dog" (no verb)
     * and "drawer full of pictures" (no whole-word match) do not.
     */
    private val IMG_ASK = Regex("\\b(generate|create|make|draw|paint|design|render|" +
        "sketch|imagine|produce|give me)\\b.{0,60}\\b(image|images|picture|pic|" +
        "photo|drawing|logo|art|artwork|wallpaper|icon|illustration|poster|sticker|" +
        "cartoon|painting|meme|thumbnail|banner)\\b", RegexOption.IGNORE_CASE)

    /**
     * No noun is needed here, so with hadImage set even "what colour is this?" counts as a picture
     * request.
     */
    private val IMG_FOLLOW = Regex("\\b(make it|make the|change|add|remove|instead|" +
        "another one|bigger|smaller|color|colour|background|style)\\b", RegexOption.IGNORE_CASE)

    fun wantsImage(q: String, hadImage: Boolean) =
        IMG_ASK.containsMatchIn(q) || (hadImage && IMG_FOLLOW.containsMatchIn(q))
}
