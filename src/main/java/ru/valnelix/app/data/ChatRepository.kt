/*
 * Wraps each VintiApi call in a suspend function that builds the request object and returns the
 * one field callers need, such as a dialog or user id. Sending media takes two calls in a fixed
 * order: the file is uploaded first, and the file_id from that upload is then put into the message
 * request. The class keeps no state of its own between calls.
 */
package ru.valnelix.app.data

import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import ru.valnelix.app.data.api.DialogDto
import ru.valnelix.app.data.api.GetOrCreateDialogRequest
import ru.valnelix.app.data.api.ListMessagesResponse
import ru.valnelix.app.data.api.LookupRequest
import ru.valnelix.app.data.api.SendMediaMessageRequest
import ru.valnelix.app.data.api.SendMessageRequest
import ru.valnelix.app.data.api.SendMessageResponse
import ru.valnelix.app.data.api.SyncEventsResponse
import ru.valnelix.app.data.api.VintiApi

/**
 * Обёртка над API.
 */
class ChatRepository(private val api: VintiApi) {

    suspend fun loadDialogs(): List<DialogDto> = api.listDialogs().dialogs
    /**
     * Turns a phone number into a user id, which can then be passed to getOrCreateDialog as
     * peerId.
     */
    suspend fun lookupPhone(phone: String): Long = api.lookup(LookupRequest(phone)).user_id
    suspend fun getOrCreateDialog(peerId: Long): Long =
        api.getOrCreateDialog(GetOrCreateDialogRequest(peerId)).dialog_id

    /**
     * Each call draws a fresh client_msg_id, so two calls never share an id.
     */
    suspend fun send(dialogId: Long, text: String): SendMessageResponse =
        api.sendMessage(
            SendMessageRequest(
                dialog_id = dialogId,
                client_msg_id = UUID.randomUUID().toString(),
                text = text,
            ),
        )

    /**
     * The arguments go to api.listMessages in a different order from the one declared here, with
     * before ahead of limit. With no arguments, before is null and limit is 50.
     */
    suspend fun getMessages(dialogId: Long, limit: Int = 50, before: Long? = null): ListMessagesResponse =
        api.listMessages(dialogId, before, limit)

    /**
     * after is passed through unchanged, including null.
     */
    suspend fun sync(after: Long?): SyncEventsResponse = api.syncEvents(after)
    suspend fun markSeen(messageId: Long) = api.markSeen(messageId)

    suspend fun sendMediaMessage(
        dialogId: Long,
        fileBytes: ByteArray,
        fileName: String,
        mimeType: String,
        text: String? = null,
    ): SendMessageResponse {
        // The file part uses mimeType as its content type. toMediaTypeOrNull gives null for a
        // string it cannot parse, and the part is then sent with no type.
        val requestBody = fileBytes.toRequestBody(mimeType.toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("file", fileName, requestBody)
        // The dialog id is sent as a plain-text form field next to the file part, so dialog 42
        // goes as the text 42.
        val dialogIdRequestBody = dialogId.toString().toRequestBody("text/plain".toMediaTypeOrNull())

        // The upload must finish before the message is sent, because its file_id is what links the
        // message to the file. If the upload throws, no message is sent.
        val uploadResp = api.uploadFile(dialogIdRequestBody, filePart)

        // A fresh client_msg_id is drawn here too. text may be null for a media message with no
        // caption.
        return api.sendMediaMessage(
            SendMediaMessageRequest(
                dialog_id = dialogId.toInt(),
                client_msg_id = UUID.randomUUID().toString(),
                file_id = uploadResp.file_id,
                text = text,
            ),
        )
    }
}
