/*
 * Home screen state: a click counter and a device-active flag.
 */
package com.myapp.ui.viewmodel

data class HomeUiState(
    val clickCount: Int = 0,
    val isDeviceActive: Boolean = true
)
