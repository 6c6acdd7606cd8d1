/*
 * Gson maps these classes to and from the server's JSON, with @SerializedName binding its
 * snake_case keys to Kotlin names; each Response class wraps the one list or value that an
 * ApiService call returns.
 */
package com.myapp.data.model

import com.google.gson.annotations.SerializedName

data class User(val id: Int, val username: String, @SerializedName("display_name") val displayName: String)

data class Conversation(
    val id: Int,
    @SerializedName("other_user_id") val otherUserId: Int,
    @SerializedName("other_user_name") val otherUserName: String,
    @SerializedName("is_online") val isOnline: Boolean
)

data class Message(
    @SerializedName("conversation_id") val conversationId: Int,
    @SerializedName("sender_id") val senderId: Int,
    val content: String,
    @SerializedName("message_type") val messageType: String,
    @SerializedName("file_url") val fileUrl: String?,
    @SerializedName("file_name") val fileName: String?
)

/**
 * identifier takes either a username or a phone; the tests log in with both.
 */
data class LoginRequest(val identifier: String, val password: String)

/**
 * phone is nullable; Peer registers with null unless a test needs a phone login.
 */
data class RegisterRequest(
    val username: String,
    val phone: String?,
    @SerializedName("display_name") val displayName: String,
    val password: String
)

data class AuthResponse(val token: String, val user: User)

data class ConversationsResponse(val conversations: List<Conversation>)

data class UsersResponse(val users: List<User>)

data class DirectChatResponse(@SerializedName("conversation_id") val conversationId: Int)

data class MessagesResponse(val messages: List<Message>)
