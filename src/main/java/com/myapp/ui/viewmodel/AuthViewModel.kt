/*
 * Runs login and registration against the API and publishes each outcome as an AuthUiState flow
 * for the screen to observe. Each call first checks required fields, then in viewModelScope emits
 * a loading state and sends the request. On a successful body it stores the token and user through
 * SessionManager, then opens the socket with the same token. A failed response takes its message
 * from the error body's JSON, and a thrown exception becomes a connection error. Every update
 * replaces the whole state, so flags from an earlier call do not carry over.
 */
package com.myapp.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.myapp.data.api.ApiClient
import com.myapp.data.local.SessionManager
import com.myapp.data.model.LoginRequest
import com.myapp.data.model.RegisterRequest
import com.myapp.data.socket.SocketManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application)

    private val _uiState = MutableStateFlow(AuthUiState())
    /**
     * Read-only view for observers; only this class writes _uiState.
     */
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    fun login(identifier: String, pass: String) {
        // Checked before any coroutine starts, so blank input never reaches the network and no
        // loading state appears; a password of only spaces counts as blank.
        if (identifier.isBlank() || pass.isBlank()) {
            _uiState.value = AuthUiState(errorMessage = "Please enter username/phone and password")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState(isLoading = true)
            try {
                // Only the identifier is trimmed; the password is sent exactly as typed.
                val response = ApiClient.apiService.login(LoginRequest(identifier.trim(), pass))
                // A 2xx status with an empty body falls to the else branch, where Retrofit gives
                // no error body, so the fallback message is shown.
                if (response.isSuccessful && response.body() != null) {
                    val auth = response.body()!!
                    // The session is stored before success is emitted, so a screen reacting to
                    // isSuccess already finds it saved.
                    sessionManager.saveAuth(auth.token, auth.user)
                    SocketManager.connect(auth.token)
                    _uiState.value = AuthUiState(isSuccess = true)
                } else {
                    // Parse API error json if present
                    val errorMsg = parseErrorMessage(
                        response.errorBody()?.string(),
                        "Invalid credentials or user not found"
                    )
                    _uiState.value = AuthUiState(errorMessage = errorMsg)
                }
            } catch (e: Exception) {
                // Also catches failures from saving the session or connecting the socket, not just
                // from the request.
                _uiState.value = AuthUiState(
                    errorMessage = "Server connection error: ${e.localizedMessage}"
                )
            }
        }
    }

    fun register(username: String, phone: String?, displayName: String, pass: String) {
        if (username.isBlank() || displayName.isBlank() || pass.isBlank()) {
            _uiState.value = AuthUiState(errorMessage = "Please fill in all required fields")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState(isLoading = true)
            try {
                val request = RegisterRequest(
                    username = username.trim(),
                    phone = phone?.trim()?.ifEmpty { null },
                    displayName = displayName.trim(),
                    password = pass
                )
                val response = ApiClient.apiService.register(request)
                if (response.isSuccessful && response.body() != null) {
                    val auth = response.body()!!
                    sessionManager.saveAuth(auth.token, auth.user)
                    SocketManager.connect(auth.token)
                    _uiState.value = AuthUiState(isSuccess = true)
                } else {
                    val errorMsg = parseErrorMessage(
                        response.errorBody()?.string(),
                        "Registration failed"
                    )
                    _uiState.value = AuthUiState(errorMessage = errorMsg)
                }
            } catch (e: Exception) {
                _uiState.value = AuthUiState(
                    errorMessage = "Server connection error: ${e.localizedMessage}"
                )
            }
        }
    }

    private fun parseErrorMessage(errorBody: String?, fallback: String): String {
        // Null, empty or whitespace-only bodies skip JSON parsing.
        if (errorBody.isNullOrBlank()) return fallback
        return try {
            val json = JSONObject(errorBody)
            // For example, {"error":"User exists"} yields "User exists"; a body with no error key,
            // or one that is not valid JSON, yields the fallback.
            json.optString("error", fallback)
        } catch (e: Exception) {
            fallback
        }
    }
}
