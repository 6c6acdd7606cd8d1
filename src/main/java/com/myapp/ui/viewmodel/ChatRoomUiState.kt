/*
 * Immutable snapshot of one chat room: its id, messages, typing indicator and loading flag.
 */
package com.myapp.ui.viewmodel

import com.myapp.data.model.Message

data class ChatRoomUiState(
    val conversationId: Int = 0,
    val messages: List<Message> = emptyList(),
    val isRecipientTyping: Boolean = false,
    val isLoading: Boolean = false
)
