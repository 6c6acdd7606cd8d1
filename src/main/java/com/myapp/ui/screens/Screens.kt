/*
 * Holds the app's whole Compose UI: LiveChatApp shows one of four screens from saved flags, and
 * each screen gets a view model tied to its own stay on screen through screenViewModel. Screens
 * collect their view model's uiState and send user actions back as plain calls, while typed text
 * stays here in rememberSaveable state. Every visible text and field label comes from string
 * resources, which is also how the tests find them.
 */
package com.myapp.ui.screens

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.myapp.R
import com.myapp.ui.theme.EmeraldSuccess
import com.myapp.ui.viewmodel.AuthViewModel
import com.myapp.ui.viewmodel.ChatListViewModel
import com.myapp.ui.viewmodel.ChatRoomViewModel
import com.myapp.ui.viewmodel.HomeViewModel
import com.myapp.util.NumberUtils

/** A view model that is cleared when the screen that asks for it leaves. */
@Composable
inline fun <reified VM : ViewModel> screenViewModel(): VM {
    // Each call site remembers its own store, so two screens never share a view model; as remember
    // is not saveable, a recreated activity starts a fresh store too.
    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // Clearing the store when the composable leaves runs each view model's onCleared and cancels
    // its viewModelScope.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // An app's application context is its Application, which AndroidViewModelFactory needs to
    // build view models that take one.
    val application = LocalContext.current.applicationContext as Application
    return viewModel(owner, factory = ViewModelProvider.AndroidViewModelFactory(application))
}

/**
 * Navigation is three saved flags checked in order: signed out shows sign-in, an open room beats
 * home, and home beats the chat list, which is the default.
 */
@Composable
fun LiveChatApp(startSignedIn: Boolean) {
    Surface(Modifier.fillMaxSize()) {
        var signedIn by rememberSaveable { mutableStateOf(startSignedIn) }
        var roomId by rememberSaveable { mutableStateOf<Int?>(null) }
        var home by rememberSaveable { mutableStateOf(false) }
        // The local copy lets the when smart-cast room to Int, which the delegated roomId cannot
        // be.
        val room = roomId
        when {
            !signedIn -> AuthScreen(onSuccess = { signedIn = true })
            // key(room) makes each room id its own composition group, so moving to another room
            // disposes the old screen and clears its view model instead of reusing it.
            room != null -> key(room) {
                // Back from a room or from home returns to the list; the list sets no handler, so
                // back there falls through to the activity.
                BackHandler { roomId = null }
                ChatRoomScreen(room)
            }
            home -> {
                BackHandler { home = false }
                HomeScreen()
            }
            else -> ChatsScreen(onOpenRoom = { roomId = it }, onHome = { home = true }, onLoggedOut = { signedIn = false })
        }
    }
}

@Composable
fun Label(id: Int) = Text(stringResource(id))

@Composable
fun Field(value: String, onValueChange: (String) -> Unit, label: Int, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Label(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * One form serves login and registration: register toggles the phone and display-name fields, the
 * button's text and which view-model call it makes, while errors and loading come from uiState.
 */
@Composable
fun AuthScreen(onSuccess: () -> Unit) {
    val viewModel = screenViewModel<AuthViewModel>()
    val state by viewModel.uiState.collectAsState()
    var register by rememberSaveable { mutableStateOf(false) }
    var username by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var displayName by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Keyed on isSuccess, onSuccess runs once when it turns true rather than on each
    // recomposition, and a change back to false does nothing.
    LaunchedEffect(state.isSuccess) { if (state.isSuccess) onSuccess() }

    Column(Modifier.padding(16.dp)) {
        Label(R.string.app_name)
        Label(if (register) R.string.auth_register_tab else R.string.auth_login_tab)
        Field(username, { username = it }, R.string.auth_username_hint)
        if (register) {
            Field(phone, { phone = it }, R.string.auth_phone_hint)
            Field(displayName, { displayName = it }, R.string.auth_display_name_hint)
        }
        Field(password, { password = it }, R.string.auth_password_hint, password = true)
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.isLoading) CircularProgressIndicator()
        // Disabled while a request runs, so repeated taps cannot start a second one.
        Button(
            onClick = {
                if (register) viewModel.register(username, phone, displayName, password)
                else viewModel.login(username, password)
            },
            enabled = !state.isLoading
        ) {
            Label(if (register) R.string.auth_register_button else R.string.auth_login_button)
        }
        TextButton(onClick = { register = !register }) {
            Label(if (register) R.string.auth_switch_to_login else R.string.auth_switch_to_register)
        }
    }
}

/**
 * Shows the conversation list, or search results while the query has text, both from
 * ChatListViewModel; a result row hands onOpenRoom to startDirectChat with that user's id.
 */
@Composable
fun ChatsScreen(onOpenRoom: (Int) -> Unit, onHome: () -> Unit, onLoggedOut: () -> Unit) {
    val viewModel = screenViewModel<ChatListViewModel>()
    val state by viewModel.uiState.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }

    Column(Modifier.padding(16.dp)) {
        Row {
            Text(stringResource(R.string.chats_title), Modifier.weight(1f))
            TextButton(onClick = onHome) { Label(R.string.nav_home) }
            // logout is given onLoggedOut instead of the screen switching itself; once the login
            // screen shows, the saved token is gone.
            TextButton(onClick = { viewModel.logout(onLoggedOut) }) { Label(R.string.profile_logout) }
        }
        // Each keystroke updates the field and starts a search; the section shown follows the
        // query, not the results, so clearing the field returns straight to conversations even
        // while old results remain.
        Field(query, { query = it; viewModel.searchUsers(it) }, R.string.chats_search_hint)
        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            if (query.isNotBlank()) {
                item { Label(R.string.chats_search_results) }
                // No results shows only when no search is running, so an empty list mid-search
                // does not flash it; the empty-conversation hints wait for loading the same way.
                if (state.searchResults.isEmpty() && !state.isSearching) item { Label(R.string.chats_no_results) }
                items(state.searchResults) { user ->
                    Text(user.displayName, Modifier.fillMaxWidth().clickable { viewModel.startDirectChat(user.id, onOpenRoom) }.padding(8.dp))
                }
            } else {
                if (state.conversations.isEmpty() && !state.isLoading) {
                    item { Label(R.string.chats_no_conversations) }
                    item { Label(R.string.chats_start_new) }
                }
                items(state.conversations) { conversation ->
                    Column(Modifier.fillMaxWidth().clickable { onOpenRoom(conversation.id) }.padding(8.dp)) {
                        Text(conversation.otherUserName)
                        Label(if (conversation.isOnline) R.string.chats_online else R.string.chats_offline)
                    }
                }
            }
        }
    }
}

@Composable
fun ChatRoomScreen(conversationId: Int) {
    val viewModel = screenViewModel<ChatRoomViewModel>()
    val state by viewModel.uiState.collectAsState()
    var text by rememberSaveable { mutableStateOf("") }
    val resolver = LocalContext.current.contentResolver
    // Read once per view model, as remember is keyed on it; each message's senderId is compared
    // with it to choose side and colour.
    val currentUserId = remember(viewModel) { viewModel.currentUserId }

    // Runs once per id; with key(room) in LiveChatApp, a new id also brings a new view model.
    LaunchedEffect(conversationId) { viewModel.initRoom(conversationId) }

    // attach builds a picker callback tagged with the message type; a cancelled pick delivers null
    // and sends nothing.
    fun attach(type: String) = { uri: Uri? ->
        if (uri != null) {
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            // Attachments carry empty content and the uri string as file url, so their bubble
            // shows only the attachment line.
            viewModel.sendMessage("", type, uri.toString(), name)
        }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), attach("file"))
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), attach("image"))

    Column(Modifier.padding(16.dp)) {
        LazyColumn(Modifier.weight(1f)) {
            items(state.messages) { message ->
                val own = message.senderId == currentUserId
                Column(Modifier.fillMaxWidth().padding(4.dp), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
                    Surface(color = if (own) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant) {
                        Column(Modifier.padding(8.dp)) {
                            if (message.content.isNotEmpty()) Text(message.content)
                            message.fileName?.let { Text("${stringResource(R.string.chat_file_attachment)}: $it") }
                        }
                    }
                }
            }
        }
        if (state.isRecipientTyping) Label(R.string.chats_typing)
        // Every change reports whether the field has text, so the first character sends true and
        // clearing it sends false.
        Field(text, { text = it; viewModel.setTyping(it.isNotEmpty()) }, R.string.chat_type_message)
        Row {
            TextButton(onClick = { pickFile.launch("*/*") }) { Label(R.string.chat_attach_file) }
            TextButton(onClick = { pickImage.launch("image/*") }) { Label(R.string.chat_attach_image) }
            // Send passes the text as it is, even blank, then empties the field; the room test
            // shows a blank send is never delivered.
            Button(onClick = { viewModel.sendMessage(text); text = "" }) { Label(R.string.chat_send) }
        }
    }
}

/**
 * Shows a click counter and a device status from HomeViewModel; the count goes through
 * NumberUtils.formatLatin before filling the counter_clicks placeholder, and the connected line
 * appears only while isDeviceActive holds.
 */
@Composable
fun HomeScreen() {
    val viewModel = screenViewModel<HomeViewModel>()
    val state by viewModel.uiState.collectAsState()

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Label(R.string.welcome_title)
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Label(R.string.counter_title)
                Text(stringResource(R.string.counter_clicks, NumberUtils.formatLatin(state.clickCount)))
                Row {
                    Button(onClick = viewModel::incrementCounter) { Label(R.string.counter_button) }
                    TextButton(onClick = viewModel::resetCounter) { Label(R.string.counter_reset) }
                }
            }
        }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Label(R.string.status_title)
                if (state.isDeviceActive) Text(stringResource(R.string.status_connected), color = EmeraldSuccess)
            }
        }
    }
}
