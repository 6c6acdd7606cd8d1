/*
 * Declares the chat server's REST endpoints for Retrofit, which ApiClient turns into a working
 * service. Every call suspends and returns Retrofit's Response, so an HTTP error comes back as a
 * status to inspect rather than as an exception. Only login and register go without the
 * Authorization header, whose value the tests form as "Bearer " plus the token.
 */
package com.myapp.data.api

import com.myapp.data.model.AuthResponse
import com.myapp.data.model.ConversationsResponse
import com.myapp.data.model.DirectChatResponse
import com.myapp.data.model.LoginRequest
import com.myapp.data.model.MessagesResponse
import com.myapp.data.model.RegisterRequest
import com.myapp.data.model.UsersResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/auth/login") suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @POST("api/auth/register") suspend fun register(@Body request: RegisterRequest): Response<AuthResponse>

    @GET("api/conversations") suspend fun getConversations(@Header("Authorization") auth: String): Response<ConversationsResponse>

    @GET("api/users/search") suspend fun searchUsers(@Header("Authorization") auth: String, @Query("q") query: String): Response<UsersResponse>

    /**
     * The tests send target_user_id in this map and read back the conversation id to open.
     */
    @POST("api/conversations/direct") suspend fun createDirectChat(@Header("Authorization") auth: String, @Body body: Map<String, Int>): Response<DirectChatResponse>

    @GET("api/conversations/{id}/messages") suspend fun getMessages(@Header("Authorization") auth: String, @Path("id") conversationId: Int): Response<MessagesResponse>
}
