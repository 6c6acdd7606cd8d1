/*
 * Keeps the chat list screen state in one StateFlow, and every operation updates it by copying the
 * current ChatListUiState. Each network call first reads the saved token and quietly returns when
 * there is none; otherwise it runs in viewModelScope and sends the token as a Bearer header.
 * Construction loads the conversations and registers socket callbacks, so presence changes patch
 * the list in place and new messages trigger a reload.
 */
package com.myapp.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.myapp.data.api.ApiClient
import com.myapp.data.local.SessionManager
import com.myapp.data.socket.SocketManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatListViewModel(application: Application) : AndroidViewModel(application) {

    private val sessionManager = SessionManager(application)
    private val _uiState = MutableStateFlow(ChatListUiState())
    val uiState: StateFlow<ChatListUiState> = _uiState.asStateFlow()
    /**
     * Holds the latest search coroutine so that the next query can cancel it.
     */
    private var searchJob: Job? = null

    init {
        loadConversations()
        setupSocketListeners()
    }

    fun loadConversations() {
        val token = sessionManager.getToken() ?: return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val response = ApiClient.apiService.getConversations("Bearer $token")
                // A failed or bodyless response keeps the previous conversations and leaves
                // errorMessage untouched, so only a thrown exception sets an error.
                if (response.isSuccessful && response.body() != null) {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        conversations = response.body()!!.conversations
                    )
                } else {
                    _uiState.value = _uiState.value.copy(isLoading = false)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = e.localizedMessage
                )
            }
        }
    }

    fun searchUsers(query: String) {
        // Cancelling first stops a slower, earlier request from overwriting the results for the
        // newer query.
        searchJob?.cancel()
        // A blank query clears the results before the token check, so clearing works even without
        // a session.
        if (query.isBlank()) {
            _uiState.value = _uiState.value.copy(searchResults = emptyList(), isSearching = false)
            return
        }
        val token = sessionManager.getToken() ?: return
        searchJob = viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSearching = true)
            try {
                // The query is trimmed before sending, so "  ann " goes out as "ann".
                val response = ApiClient.apiService.searchUsers("Bearer $token", query.trim())
                if (response.isSuccessful && response.body() != null) {
                    _uiState.value = _uiState.value.copy(
                        isSearching = false,
                        searchResults = response.body()!!.users
                    )
                } else {
                    _uiState.value = _uiState.value.copy(isSearching = false)
                }
            } catch (e: Exception) {
                // A search failure only resets the flag and shows no error message.
                _uiState.value = _uiState.value.copy(isSearching = false)
            }
        }
    }

    fun startDirectChat(targetUserId: Int, onComplete: (Int) -> Unit) {
        val token = sessionManager.getToken() ?: return
        viewModelScope.launch {
            try {
                val response = ApiClient.apiService.createDirectChat(
                    "Bearer $token",
                    mapOf("target_user_id" to targetUserId)
                )
                if (response.isSuccessful && response.body() != null) {
                    val convoId = response.body()!!.conversationId
                    // loadConversations launches its own coroutine, so onComplete can run before
                    // the refreshed list arrives.
                    loadConversations()
                    onComplete(convoId)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = e.localizedMessage)
            }
        }
    }

    private fun setupSocketListeners() {
        SocketManager.onUserStatusChanged { userId, status ->
            val updatedList = _uiState.value.conversations.map {
                if (it.otherUserId == userId) {
                    it.copy(isOnline = status)
                } else {
                    it
                }
            }
            _uiState.value = _uiState.value.copy(conversations = updatedList)
        }

        SocketManager.onNewMessage {
            // Any incoming message reloads the whole list from the server instead of patching a
            // single entry.
            loadConversations()
        }
    }

    fun logout(onLoggedOut: () -> Unit) {
        SocketManager.disconnect()
        sessionManager.clearSession()
        // The callback runs synchronously, after the socket disconnect and the session clear.
        onLoggedOut()
    }
}
