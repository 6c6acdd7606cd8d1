/*
 * Keeps the chat screen state for one conversation, filled from an HTTP history fetch and from
 * socket events. initRoom must run first: it stores the conversation id, joins the socket room,
 * loads the history and registers listeners for new messages and typing. Sends and typing signals
 * go out over the socket using the stored id, and clearing the model leaves that room.
 */
package com.myapp.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.myapp.data.api.ApiClient
import com.myapp.data.local.SessionManager
import com.myapp.data.socket.SocketManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatRoomViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application)

    private val _uiState = MutableStateFlow(ChatRoomUiState())
    val uiState: StateFlow<ChatRoomUiState> = _uiState.asStateFlow()

    /**
     * Falls back to 0 when no user is stored in the session.
     */
    val currentUserId: Int get() = sessionManager.getCurrentUser()?.id ?: 0

    fun initRoom(conversationId: Int) {
        _uiState.value = _uiState.value.copy(conversationId = conversationId, isLoading = true)
        SocketManager.joinConversation(conversationId)
        loadMessages(conversationId)
        setupSocketListeners(conversationId)
    }

    private fun loadMessages(conversationId: Int) {
        // Without a stored token the load is skipped and isLoading stays true.
        val token = sessionManager.getToken() ?: return
        viewModelScope.launch {
            try {
                val res = ApiClient.apiService.getMessages("Bearer $token", conversationId)
                // On success the message list is replaced with the fetched history; error
                // responses and exceptions only clear the loading flag and keep earlier messages.
                if (res.isSuccessful && res.body() != null) {
                    _uiState.value = _uiState.value.copy(messages = res.body()!!.messages, isLoading = false)
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    fun sendMessage(content: String, messageType: String = "text", fileUrl: String? = null, fileName: String? = null) {
        // Blank text is allowed only when a file is attached; text is trimmed before sending.
        if (content.isBlank() && fileUrl == null) return
        val convId = _uiState.value.conversationId
        SocketManager.sendMessage(convId, content.trim(), messageType, fileUrl, fileName)
        // Clears the typing indicator after each send.
        setTyping(false)
    }

    fun setTyping(isTyping: Boolean) {
        val convId = _uiState.value.conversationId
        SocketManager.sendTyping(convId, isTyping)
    }

    private fun setupSocketListeners(conversationId: Int) {
        // Events are filtered by the captured id, so other conversations are ignored; new messages
        // are added to the end of the list.
        SocketManager.onNewMessage { msg ->
            if (msg.conversationId == conversationId) {
                _uiState.value = _uiState.value.copy(messages = _uiState.value.messages + msg)
            }
        }
        SocketManager.onUserTyping { convId, typing ->
            if (convId == conversationId) {
                _uiState.value = _uiState.value.copy(isRecipientTyping = typing)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        val convId = _uiState.value.conversationId
        SocketManager.leaveConversation(convId)
    }
}
