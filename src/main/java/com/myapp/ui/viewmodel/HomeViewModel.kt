/*
 * Keeps the home screen's click counter in a state flow that the UI reads, changed only through
 * increment and reset.
 */
package com.myapp.ui.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class HomeViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    fun incrementCounter() {
        // update applies the copy atomically, so concurrent increments are not lost.
        _uiState.update { currentState ->
            currentState.copy(clickCount = currentState.clickCount + 1)
        }
    }

    fun resetCounter() {
        _uiState.update { it.copy(clickCount = 0) }
    }
}
