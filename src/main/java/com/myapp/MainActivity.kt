/*
 * Starts the app from any stored session: a found token connects the shared socket before any UI
 * is set, and the same check chooses between the sign-in screen and the chat list.
 */
package com.myapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.myapp.data.local.SessionManager
import com.myapp.data.socket.SocketManager
import com.myapp.ui.screens.LiveChatApp
import com.myapp.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved session opens the chats screen with the socket connected.
        val token = SessionManager(this).getToken()
        if (token != null) SocketManager.connect(token)
        setContent { AppTheme { LiveChatApp(startSignedIn = token != null) } }
    }
}
