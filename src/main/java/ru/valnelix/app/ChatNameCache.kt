package ru.valnelix.app

/**
 * Простой in-memory кеш названий чатов.
 */
object ChatNameCache {
    private val map = LinkedHashMap<Long, String>()

    fun put(chatId: Long, name: String) {
        // Putting an existing chatId replaces the name but keeps its original insertion position.
        map[chatId] = name
    }

    fun get(chatId: Long): String? = map[chatId]
}
