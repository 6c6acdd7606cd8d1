/*
 * Drives the real activity under Robolectric against a local Node chat server run as a child
 * process, with other users played by Peer over REST and a plain Socket.IO client. Tests reach the
 * chat list through the UI or a saved session, then wait with see for text, so each step tolerates
 * delays of up to five seconds. Peers record what their sockets receive, letting tests check the
 * other side too; after each test the activity closes and all sockets disconnect, while the server
 * stays up.
 */
package com.myapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.myapp.data.api.ApiClient
import com.myapp.data.local.SessionManager
import com.myapp.data.model.RegisterRequest
import com.myapp.data.socket.SocketManager
import com.myapp.ui.theme.TextDark
import com.myapp.ui.theme.TextWhite
import com.myapp.ui.viewmodel.ChatRoomViewModel
import io.socket.client.IO
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Runs the chat server stand-in of stubs/ on a free port and points the app at it. */
object StubServer {
    private var process: Process? = null
    /**
     * Given as PORT on the first start, after which the server's first line gives the port in use;
     * a later start reuses that port, which matters because ApiClient reads BASE_URL only once.
     */
    private var port = "0"

    fun start() {
        // Returns while the server is alive, so every AppTest instance can call start and only the
        // first launches it.
        if (process?.isAlive == true) return
        val started = ProcessBuilder("node", "stubs/server.js").apply { environment()["PORT"] = port }.start()
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        // Blocks until the first output line: "listening on 41234" would give 41234.
        port = started.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        // Set before ApiClient is first used, since it reads this property once.
        System.setProperty("livechat.server", "http://127.0.0.1:$port/")
        process = started
    }

    /**
     * Waits for the kill so calls made right after fail to connect; start then finds the process
     * dead and relaunches it.
     */
    fun stop() = process?.destroyForcibly()?.waitFor()
}

/** Another user, on the REST API and a plain Socket.IO client. */
class Peer(phone: String? = null) {
    /**
     * A random suffix keeps names unique on the one server that all tests share.
     */
    val name = "user" + UUID.randomUUID().toString().take(8)
    /**
     * Registers at construction with password "secret"; body()!! fails the test if the server
     * refuses.
     */
    val auth = runBlocking { ApiClient.apiService.register(RegisterRequest(name, phone, name, "secret")).body()!! }
    /**
     * Thread-safe lists, since Socket.IO callbacks add from their own threads while the test
     * thread reads.
     */
    val messages = CopyOnWriteArrayList<JSONObject>()
    val typing = CopyOnWriteArrayList<Boolean>()
    /**
     * Sends the token as handshake auth; the socket stays unconnected until a test calls connect.
     */
    val socket = IO.socket(ApiClient.BASE_URL, IO.Options().apply { auth = mapOf("token" to this@Peer.auth.token) }).apply {
        on("new_message") { messages += it[0] as JSONObject }
        on("user_typing") { typing += (it[0] as JSONObject).getBoolean("is_typing") }
    }

    fun chatWith(other: Peer) = runBlocking {
        ApiClient.apiService.createDirectChat("Bearer ${auth.token}", mapOf("target_user_id" to other.auth.user.id)).body()!!.conversationId
    }

    /**
     * Typing events leave content null, and org.json's put drops a key whose value is null.
     */
    fun emit(event: String, conversationId: Int, content: String? = null) {
        socket.emit(event, JSONObject().put("conversation_id", conversationId).put("content", content).put("message_type", "text"))
    }
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val peers = mutableListOf<Peer>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    init { StubServer.start() }

    @After fun close() {
        scenario.close()
        // SocketManager is a process-wide object, so its connection would otherwise carry into the
        // next test.
        SocketManager.disconnect()
        peers.forEach { it.socket.disconnect() }
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)
    /**
     * Polls up to five seconds for a node containing the text, or with present false for none; a
     * timeout throws and fails the test.
     */
    private fun see(text: String, present: Boolean = true) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }
    private fun see(id: Int) = see(text(id))
    private fun click(text: String) = see(text).also { rule.onNodeWithText(text).performClick() }
    private fun click(id: Int) = click(text(id))
    /**
     * performTextInput appends, so typing "2" into a filled username gives that name with 2 added.
     */
    private fun type(label: Int, value: String) = rule.onNodeWithText(text(label)).performTextInput(value)
    private fun clear(label: Int) = rule.onNodeWithText(text(label)).performTextClearance()
    private fun peer(phone: String? = null) = Peer(phone).also { peers += it }
    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /**
     * Saves a fresh peer as the session before launch, so the app opens on chats as that user.
     */
    private fun signIn() = peer().also { SessionManager(context).saveAuth(it.auth.token, it.auth.user) }

    /** Opens a room with a peer in it, once its history, the peer's "hi", shows. */
    private fun openRoom(): Pair<Peer, Int> {
        val other = peer()
        val conversationId = other.chatWith(signIn())
        // The peer joins the room and waits for its own "hi" to come back, so the message exists
        // before the app loads the history.
        other.socket.connect().emit("join_conversation", conversationId)
        other.emit("send_message", conversationId, "hi")
        rule.waitUntil(5000) { other.messages.isNotEmpty() }
        launch()
        click(other.name)
        see("hi")
        return other to conversationId
    }

    /**
     * A blank form fails before any request, the server refuses the taken name, and appending 2
     * gives a free name.
     */
    @Test fun registerRefusesBlankAndTakenNamesThenOpensChats() {
        val taken = peer()
        launch()
        click(R.string.auth_switch_to_register)
        click(R.string.auth_register_button)
        see(R.string.auth_error_required)
        type(R.string.auth_username_hint, taken.name)
        type(R.string.auth_display_name_hint, "Alice")
        type(R.string.auth_password_hint, "pw")
        click(R.string.auth_register_button)
        see("Username already taken")
        type(R.string.auth_username_hint, "2")
        click(R.string.auth_register_button)
        see(R.string.chats_no_conversations)
        assertEquals(taken.name + "2", SessionManager(context).getCurrentUser()!!.username)
    }

    /**
     * The phone serves as identifier throughout: blank fields first, then an unreachable server,
     * then the peer registered with that phone, first with a wrong and then the right password.
     */
    @Test fun loginByPhoneAfterBlankUnreachableAndWrong() {
        val phone = UUID.randomUUID().toString()
        launch()
        click(R.string.auth_login_button)
        see("Please enter username/phone and password")
        type(R.string.auth_username_hint, phone)
        type(R.string.auth_password_hint, "x")
        StubServer.stop()
        click(R.string.auth_login_button)
        see("Server connection error: ")
        StubServer.start()
        peer(phone)
        click(R.string.auth_login_button)
        see("Wrong username/phone or password")
        clear(R.string.auth_password_hint)
        type(R.string.auth_password_hint, "secret")
        click(R.string.auth_login_button)
        see(R.string.chats_title)
    }

    @Test fun savedSessionOpensLiveChatsUntilLogout() {
        val me = signIn()
        launch()
        see(R.string.chats_start_new)
        val other = peer()
        other.socket.connect()
        other.emit("send_message", other.chatWith(me), "hello")
        see(R.string.chats_online) // a new message reloads the list
        other.socket.disconnect()
        see(R.string.chats_offline)
        click(R.string.profile_logout)
        see(R.string.auth_login_button)
        assertNull(SessionManager(context).getToken())
    }

    @Test fun searchShowsNoResultsThenStartsChat() {
        val other = peer()
        signIn()
        launch()
        type(R.string.chats_search_hint, "nobody")
        see(R.string.chats_no_results)
        clear(R.string.chats_search_hint)
        type(R.string.chats_search_hint, other.name.drop(1))
        click(other.name)
        see(R.string.chat_type_message)
        // Back lists the new conversation as offline, since this peer never connected its socket.
        back()
        see(R.string.chats_offline)
    }

    @Test fun roomShowsHistoryLiveMessagesOwnApartAndSendsNoBlank() {
        val (other, conversationId) = openRoom()
        other.emit("send_message", conversationId, "from them")
        see("from them")
        // Sends with an empty field; the last check shows the peer never got it.
        click(R.string.chat_send)
        type(R.string.chat_type_message, "from me")
        click(R.string.chat_send)
        see("from me")
        // Own messages align to the end, so their left edge lies right of the peer's.
        assertTrue(rule.onNodeWithText("from me").getBoundsInRoot().left > rule.onNodeWithText("hi").getBoundsInRoot().left)
        assertEquals(listOf("hi", "from them", "from me"), other.messages.map { it.getString("content") })
        // Room 0 is loaded outside any screen; waitForIdle on each poll lets the main looper run
        // until loading ends.
        val notFound = ChatRoomViewModel(context as Application).apply { initRoom(0) }
        rule.waitUntil(5000) { rule.waitForIdle(); !notFound.uiState.value.isLoading }
    }

    @Test fun attachSendsPickedFileAndImage() {
        val (other, _) = openRoom()
        for ((button, name) in listOf(R.string.chat_attach_file to "report.pdf", R.string.chat_attach_image to "photo.png")) {
            click(button)
            scenario.onActivity {
                val shadow = shadowOf(it)
                // Robolectric hands back the picker result with a content uri that no provider
                // serves, so the shown name comes from its path.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/$name")))
            }
            see(text(R.string.chat_file_attachment) + ": " + name)
        }
        rule.waitUntil(5000) { other.messages.size == 3 }
        assertEquals(listOf("text", "file", "image"), other.messages.map { it.getString("message_type") })
        assertEquals("content://picked/photo.png", other.messages[2].getString("file_url"))
    }

    @Test fun typingShowsBothWaysUntilTheRoomIsLeft() {
        val (other, conversationId) = openRoom()
        type(R.string.chat_type_message, "h")
        clear(R.string.chat_type_message)
        rule.waitUntil(5000) { other.typing == listOf(true, false) }
        other.emit("typing_start", conversationId)
        see(R.string.chats_typing)
        other.emit("typing_stop", conversationId)
        see(text(R.string.chats_typing), present = false)
        back()
        see(R.string.chats_title)
        val events = CopyOnWriteArrayList<String>()
        SocketManager.onUserTyping { _, _ -> events += "typing" }
        SocketManager.onNewMessage { events += it.content }
        // One connection's events are handled in order: once this message is back, the leave is done.
        SocketManager.sendMessage(conversationId, "bye")
        rule.waitUntil(5000) { events.isNotEmpty() }
        // Once the room is left this typing_start must reach the app as nothing, while the message
        // after it still arrives, so events stay bye then after.
        other.emit("typing_start", conversationId)
        other.emit("send_message", conversationId, "after")
        rule.waitUntil(5000) { events.size > 1 }
        assertEquals(listOf("bye", "after"), events)
    }

    @Test fun homeCounterCountsAndResets() {
        signIn()
        launch()
        click(R.string.nav_home)
        see(R.string.status_connected)
        click(R.string.counter_button)
        click(R.string.counter_button)
        see(text(R.string.counter_clicks, "2"))
        click(R.string.counter_reset)
        see(text(R.string.counter_clicks, "0"))
        back()
        see(R.string.chats_title)
    }

    /**
     * Reads the app name's text layout through the semantics action; its style colour is what the
     * theme gives text.
     */
    private fun appNameColor() = mutableListOf<TextLayoutResult>().also { results ->
        launch()
        rule.onNodeWithText(text(R.string.app_name)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
    }.first().layoutInput.style.color

    /**
     * +night makes the system dark, so AppTheme must give TextWhite; the default configuration is
     * light and gives TextDark.
     */
    @Test @Config(qualifiers = "+night") fun darkSettingGivesDarkScheme() = assertEquals(TextWhite, appNameColor())

    @Test fun lightSettingGivesLightScheme() = assertEquals(TextDark, appNameColor())
}
