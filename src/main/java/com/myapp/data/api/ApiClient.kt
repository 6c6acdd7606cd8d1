package com.myapp.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /** The chat server, for SocketManager too; the system property livechat.server names another. */
    val BASE_URL: String = System.getProperty("livechat.server") ?: "https://livechat.example/"

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
