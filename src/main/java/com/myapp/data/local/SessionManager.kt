/*
 * Persists the signed-in token and user in private preferences, the user as Gson JSON; writes use
 * apply, so they reach disk in the background while reads see them at once.
 */
package com.myapp.data.local

import android.content.Context
import com.google.gson.Gson
import com.myapp.data.model.User

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getToken(): String? = prefs.getString("token", null)

    fun getCurrentUser(): User? = prefs.getString("user", null)?.let { gson.fromJson(it, User::class.java) }

    fun saveAuth(token: String, user: User) {
        prefs.edit().putString("token", token).putString("user", gson.toJson(user)).apply()
    }

    fun clearSession() {
        prefs.edit().clear().apply()
    }
}
