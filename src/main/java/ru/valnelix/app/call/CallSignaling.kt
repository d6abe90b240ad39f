/*
 * Sends call-control and WebRTC signaling messages as JSON text frames over a WebSocket. Every
 * send method gets its socket from getWsForSend, which prefers the shared socket held by
 * MainActivity and otherwise lazily opens a fallback socket for the sending user, identified by an
 * X-User-Id header. The fallback socket and its user id are shared volatile state: asking for a
 * different user closes and replaces it, and the listener forgets it once the server closes it or
 * it fails. When no socket can be had, the message is logged and dropped, and the caller is not
 * told.
 */
package ru.valnelix.app.call

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import ru.valnelix.app.MainActivity
import ru.valnelix.app.serverWsUrl

object CallSignaling {

  // fallback, если shared ws null
  @Volatile private var fallbackWs: WebSocket? = null
  /**
   * User the fallback socket was opened for; 0 means none, and it is reset together with
   * fallbackWs.
   */
  @Volatile private var fallbackUserId: Long = 0

  private val fallbackClient = OkHttpClient()

  /**
   * Reuses the open fallback socket only when it belongs to meId. For example, with a socket open
   * for user 5, a call with 7 closes it with reason "user_changed" and opens a new one. A
   * non-positive id returns null and leaves any current socket untouched.
   */
  private fun ensureFallbackWs(meId: Long): WebSocket? {
    if (meId <= 0) return null

    val existing = fallbackWs
    if (existing != null && fallbackUserId == meId) return existing
    if (existing != null) closeFallbackWs("user_changed")

    return try {
      val req = Request.Builder()
        .url(serverWsUrl)
        .addHeader("X-User-Id", meId.toString())
        .build()

      // fallback-сокет используется только для отправки; закрытый сервером или упавший сокет забываем,
      // и следующая отправка открывает новый.
      val listener = object : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          // The identity check stops a late callback from an already replaced socket from clearing
          // the newer one.
          if (fallbackWs === webSocket) fallbackWs = null
          // Answers the server's close with normal closure code 1000 to finish the close
          // handshake.
          webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          if (fallbackWs === webSocket) fallbackWs = null
        }
      }

      // The connection is made in the background, so the socket is stored and returned before it
      // is open.
      val ws = fallbackClient.newWebSocket(req, listener)
      fallbackWs = ws
      fallbackUserId = meId
      ws
    } catch (e: Exception) {
      Log.e("CALL", "Failed to create fallback WS", e)
      null
    }
  }

  // ===== получение WS: shared -> fallback =====
  private fun getWsForSend(meId: Long): WebSocket? {
    val shared = MainActivity.sharedWs
    // The shared socket wins whenever it exists; an already open fallback socket is not closed
    // here.
    if (shared != null) return shared
    return ensureFallbackWs(meId)
  }

  /** Закрыть fallback WS (если был создан). */
  fun closeFallbackWs(reason: String = "cleanup") {
    try {
      val ws = fallbackWs
      if (ws != null) {
        Log.d("CALL", "Closing fallback WS reason=$reason userId=$fallbackUserId")
        ws.close(1000, reason)
      }
    } catch (e: Throwable) {
      Log.e("CALL", "Failed to close fallback WS", e)
    } finally {
      // Cleared in finally so state is reset even if close throws, and the next send opens a fresh
      // socket.
      fallbackWs = null
      fallbackUserId = 0
    }
  }

  // =========================
  // SIGNALING (звонок)
  // =========================

  fun sendCallOffer(fromUserId: Long, peerId: Long) {
    // fromUserId both selects the fallback socket's user and fills from_user_id.
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL", "WS is null (shared+fallback), cannot send call_offer")
      return
    }
    val msg = JSONObject()
      .put("type", "call_offer")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .toString()
    ws.send(msg)
    // Logged once the frame is handed to the socket, not when the peer receives it.
    Log.d("CALL", "call_offer sent to user $peerId")
  }

  fun sendCallAccept(fromUserId: Long, peerId: Long, callId: String) {
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL", "WS is null (shared+fallback), cannot send call_accept")
      return
    }
    val msg = JSONObject()
      .put("type", "call_accept")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .put("call_id", callId)
      .toString()
    ws.send(msg)
    Log.d("CALL", "call_accept sent callId=$callId")
  }

  fun sendCallReject(fromUserId: Long, peerId: Long, callId: String? = null) {
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL", "WS is null (shared+fallback), cannot send call_reject")
      return
    }
    val msg = JSONObject()
      .put("type", "call_reject")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .let { if (callId != null) it.put("call_id", callId) else it }
      .toString()
    ws.send(msg)
    Log.d("CALL", "call_reject sent")
  }

  fun sendCallEnd(fromUserId: Long, peerId: Long, callId: String?) {
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL", "WS is null (shared+fallback), cannot send call_end")
      return
    }
    val obj = JSONObject()
      .put("type", "call_end")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .let { if (callId != null) it.put("call_id", callId) else it }
      .toString()
    ws.send(obj)
    Log.d("CALL", "call_end sent callId=$callId")
  }

  // =========================
  // WEBRTC signaling
  // =========================

  fun sendWebrtcOffer(fromUserId: Long, peerId: Long, callId: String, sdp: String) {
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL_WEBRTC", "WS is null (shared+fallback), cannot send webrtc_offer")
      return
    }
    val obj = JSONObject()
      .put("type", "webrtc_offer")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .put("call_id", callId)
      .put("sdp_type", "offer")
      .put("sdp", sdp)
      .toString()
    ws.send(obj)
    Log.d("CALL_WEBRTC", "webrtc_offer sent callId=$callId sdpLen=${sdp.length}")
  }

  fun sendWebrtcAnswer(fromUserId: Long, peerId: Long, callId: String, sdp: String) {
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL_WEBRTC", "WS is null (shared+fallback), cannot send webrtc_answer")
      return
    }
    val obj = JSONObject()
      .put("type", "webrtc_answer")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .put("call_id", callId)
      .put("sdp_type", "answer")
      .put("sdp", sdp)
      .toString()
    ws.send(obj)
    Log.d("CALL_WEBRTC", "webrtc_answer sent callId=$callId sdpLen=${sdp.length}")
  }

  fun sendWebrtcIce(
    fromUserId: Long,
    peerId: Long,
    callId: String,
    candidate: String,
    sdpMid: String?,
    sdpMLineIndex: Int
  ) {
    val ws = getWsForSend(fromUserId)
    if (ws == null) {
      Log.e("CALL_WEBRTC", "WS is null (shared+fallback), cannot send webrtc_ice")
      return
    }
    val obj = JSONObject()
      .put("type", "webrtc_ice")
      .put("from_user_id", fromUserId)
      .put("to_user_id", peerId)
      .put("call_id", callId)
      .put("candidate", candidate)
      .put("sdpMLineIndex", sdpMLineIndex)
      .let { if (sdpMid != null) it.put("sdpMid", sdpMid) else it }
      .toString()
    ws.send(obj)
    Log.d("CALL_WEBRTC", "webrtc_ice sent callId=$callId mid=$sdpMid mLine=$sdpMLineIndex")
  }
}
