package ru.valnelix.app

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.valnelix.app.data.api.MessageDto

/**
 * A server path made absolute: no path gives "" (no URL), an http(s) URL stays as it is, anything else
 * is joined to baseUrl with one slash.
 */
fun buildAbsoluteUrl(baseUrl: String, path: String?): String {
    if (path.isNullOrBlank()) return ""
    if (path.startsWith("http://") || path.startsWith("https://")) return path
    return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}

/** Server times are ISO-8601; one without an offset is read as UTC. Null when it can't be read. */
private fun parseServerTime(createdAt: String?): Instant? {
    if (createdAt.isNullOrBlank()) return null
    return runCatching { Instant.parse(createdAt) }
        .recoverCatching { LocalDateTime.parse(createdAt).toInstant(ZoneOffset.UTC) }
        .getOrNull()
}

/** The message's day in the phone's time zone, e.g. "2026-12-16"; null when the time can't be read. */
fun messageDateKey(createdAt: String?): String? =
    parseServerTime(createdAt)?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString()

/** "Сегодня", "Вчера", "16 декабря", or "16 декабря 2025" for another year. */
fun formatChatDateSeparator(createdAt: String?): String {
    val day = parseServerTime(createdAt)?.atZone(ZoneId.systemDefault())?.toLocalDate() ?: return ""
    val today = LocalDate.now()
    val pattern = if (day.year == today.year) "d MMMM" else "d MMMM yyyy"
    return when (day) {
        today -> "Сегодня"
        today.minusDays(1) -> "Вчера"
        else -> day.format(DateTimeFormatter.ofPattern(pattern, Locale("ru")))
    }
}

/** Local HH:mm, or "" when the time can't be read. */
fun formatMessageTime(createdAt: String?): String =
    parseServerTime(createdAt)?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("HH:mm")) ?: ""

/** The file's own name, else the last segment of its URL, else a plain word. */
fun buildDisplayFileName(message: MessageDto): String =
    message.file_name?.takeIf { it.isNotBlank() }
        ?: message.media_url?.substringBefore('?')?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: "Файл"
