/*
 * Holds one Socket.IO client as shared process-wide state: connect builds it with the token sent
 * in both auth and query, emit helpers send conversation, message and typing events, and on*
 * helpers attach decoding listeners. Every call silently does nothing while no socket exists, so
 * listeners must be registered after connect.
 */
package com.myapp.data.socket

import android.util.Log
import com.google.gson.Gson
import com.myapp.data.api.ApiClient
import com.myapp.data.model.Message
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

object SocketManager {
    private var socket: Socket? = null
    private val gson = Gson()
    private const val TAG = "SocketManager"

    /**
     * Returns early while already connected; otherwise disconnect clears any stale socket and all
     * its listeners, so handlers must be registered again afterwards.
     */
    fun connect(token: String, onConnected: (() -> Unit)? = null) {
        if (socket?.connected() == true) return
        disconnect()

        try {
            val options = IO.Options().apply {
                forceNew = true
                reconnection = true
                auth = mapOf("token" to token)
                query = "token=$token"
            }
            // If socket creation throws, the catch logs it and socket stays null from the earlier
            // disconnect.
            socket = IO.socket(ApiClient.BASE_URL, options)

            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Connected to LiveChat Socket Gateway")
                onConnected?.invoke()
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                Log.e(TAG, "Socket connect error: ${args.getOrNull(0)}")
            }

            socket?.connect()
        } catch (e: Exception) {
            Log.e(TAG, "Socket init failed", e)
        }
    }

    fun disconnect() {
        socket?.disconnect()
        // off() with no event name removes every listener on the old instance before it is
        // dropped.
        socket?.off()
        socket = null
    }

    fun joinConversation(conversationId: Int) {
        socket?.emit("join_conversation", conversationId)
    }

    fun leaveConversation(conversationId: Int) {
        socket?.emit("leave_conversation", conversationId)
    }

    fun sendMessage(conversationId: Int, content: String, messageType: String = "text", fileUrl: String? = null, fileName: String? = null) {
        val payload = JSONObject().apply {
            put("conversation_id", conversationId)
            put("content", content)
            put("message_type", messageType)
            // Optional file fields are left out of the payload rather than sent as null.
            if (fileUrl != null) put("file_url", fileUrl)
            if (fileName != null) put("file_name", fileName)
        }
        socket?.emit("send_message", payload)
    }

    fun sendTyping(conversationId: Int, isTyping: Boolean) {
        val eventName = if (isTyping) "typing_start" else "typing_stop"
        val payload = JSONObject().apply {
            put("conversation_id", conversationId)
        }
        socket?.emit(eventName, payload)
    }

    fun onNewMessage(callback: (Message) -> Unit) {
        // Removing the previous handler first means a repeated registration replaces the callback
        // instead of adding a second one.
        socket?.off("new_message")
        socket?.on("new_message") { args ->
            val jsonStr = args.getOrNull(0)?.toString() ?: return@on
            try {
                val msg = gson.fromJson(jsonStr, Message::class.java)
                callback(msg)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse new message", e)
            }
        }
    }

    fun onUserTyping(callback: (conversationId: Int, isTyping: Boolean) -> Unit) {
        socket?.off("user_typing")
        socket?.on("user_typing") { args ->
            val json = args.getOrNull(0) as? JSONObject ?: return@on
            callback(json.optInt("conversation_id"), json.optBoolean("is_typing", false))
        }
    }

    fun onUserStatusChanged(callback: (userId: Int, isOnline: Boolean) -> Unit) {
        socket?.off("user_status_changed")
        socket?.on("user_status_changed") { args ->
            val json = args.getOrNull(0) as? JSONObject ?: return@on
            callback(json.optInt("user_id"), json.optBoolean("is_online", false))
        }
    }
}
