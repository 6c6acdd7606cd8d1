/*
 * Immutable snapshot of the chat list screen: conversations, user search results, loading flags
 * and optional error text.
 */
package com.myapp.ui.viewmodel

import com.myapp.data.model.Conversation
import com.myapp.data.model.User

data class ChatListUiState(
    val isLoading: Boolean = false,
    val conversations: List<Conversation> = emptyList(),
    val searchResults: List<User> = emptyList(),
    val isSearching: Boolean = false,
    val errorMessage: String? = null
)
