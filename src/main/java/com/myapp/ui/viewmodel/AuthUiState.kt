/*
 * One immutable snapshot of the login or registration screen's state.
 */
package com.myapp.ui.viewmodel

data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isSuccess: Boolean = false
)
