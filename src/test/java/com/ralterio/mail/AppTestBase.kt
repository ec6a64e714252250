/*
 * Hosts the app's Robolectric UI tests. Before each test it resets the view-model factory, starts
 * a synchronous test WorkManager, registers stub document and calendar providers and starts a
 * GreenMail server with the standard folders. After each test it waits for any running
 * send/receive, then closes the activity and stops the server. Tests call launch() first and then
 * drive the screen through text-based helpers that wait on the Compose tree instead of sleeping.
 * seedAccount and deliver prepare the stored account and the server's mail, while model(), pick()
 * and serverMessages() reach the view model, the system pickers and the server folders.
 */
package com.ralterio.mail

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import com.ralterio.mail.data.ClearpostRepository
import com.ralterio.mail.stubs.CalendarProviderStub
import com.ralterio.mail.stubs.FolderDocumentsProvider
import com.ralterio.mail.ui.ClearpostViewModel
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import javax.mail.Message
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/**
 * Starts MainActivity as the phone would, with GreenMail on 127.0.0.1 as the user's provider
 * (alice@example.org / secret, with the standard folders beside INBOX).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h3000dp")
// GreenMail's test certificate setup asks for cipher suites that Conscrypt refuses: the JDK's TLS serves both ends.
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTestBase {
    /**
     * An empty rule launches nothing; launch() starts the activity, and the rule's finders then
     * search that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Read through the getter each time, so it always returns the Application that Robolectric set
     * up for the running test.
     */
    val context: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var greenMail: GreenMail
    lateinit var calendarProvider: CalendarProviderStub
    /**
     * A new temporary directory for each test instance; startHost registers it as the document
     * provider's storage, and storedDocument writes into it.
     */
    val storage: File = Files.createTempDirectory("stub-storage").toFile()
    /**
     * Null until launch() is called; model() and pick() require it, and stopHost uses it to decide
     * whether to wait and close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun startHost() {
        // A phone has one Application per process; each Robolectric test has its own, but androidx
        // keeps the first one in AndroidViewModelFactory's singleton, which view models are made with.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The host's part: an Android build's merged manifest starts WorkManager through androidx.startup.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The phone's parts that Robolectric lacks: document storage behind the pickers, the calendar provider.
        FolderDocumentsProvider.register(context, storage)
        calendarProvider = CalendarProviderStub.register()
        // A fresh SMTP and IMAPS server for each test; seedAccount and fillAccountForm point
        // accounts at these same ServerSetupTest ports.
        greenMail = GreenMail(arrayOf(ServerSetupTest.SMTP, ServerSetupTest.IMAPS)).apply { start() }
        val user = greenMail.setUser("alice@example.org", "alice@example.org", "secret")
        // Together with INBOX these make six folders, the total that AccountsTest's partial-pass
        // message counts.
        listOf("Sent", "Drafts", "Archive", "Junk", "Trash").forEach { greenMail.managers.imapHostManager.createMailbox(user, it) }
    }

    @After
    fun stopHost() {
        // A send/receive still running would hold the engine's one-at-a-time guard for the next test.
        try {
            // If no activity was launched, model stays null, and since null != true the wait below
            // ends at once.
            val model = scenario?.let { model() }
            // If loading stays true for 60 seconds the wait throws, but the finally block still
            // stops the server.
            waitUntil(60_000) { model?.mutableUi?.value?.loading != true }
            scenario?.close()
        } finally {
            // Stopping the server in finally frees its ports for the next test's start() even when
            // the wait or close throws.
            greenMail.stop()
        }
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)).also { scenario = it }

    /** The account as the other save path stores it, before the app starts. */
    fun seedAccount(password: String = "secret"): String = runBlocking {
        // Writes through the repository before launch, so the app finds the account already
        // stored; runBlocking returns only after addAccount has finished.
        ClearpostRepository(context).addAccount(
            name = "Alice", email = "alice@example.org", username = "alice@example.org", password = password,
            imapHost = "127.0.0.1", imapPort = ServerSetupTest.IMAPS.port, smtpHost = "127.0.0.1", smtpPort = ServerSetupTest.SMTP.port,
        ).id
    }

    fun deliver(subject: String, body: String = "Hello", from: String = "bob@example.org", attachments: Map<String, ByteArray> = emptyMap()) {
        val message = MimeMessage(Session.getInstance(java.util.Properties()))
        // The display name is the part before the @ with its first letter uppercased, so a local
        // part sales gives Sales.
        message.setFrom(InternetAddress(from, from.substringBefore("@").replaceFirstChar(Char::uppercase)))
        message.setRecipients(Message.RecipientType.TO, "alice@example.org")
        message.subject = subject
        if (attachments.isEmpty()) {
            message.setText(body)
        } else {
            message.setContent(MimeMultipart().apply {
                // The body text is always the first part; attachments follow in the map's
                // iteration order, each named by its key.
                addBodyPart(MimeBodyPart().apply { setText(body) })
                attachments.forEach { (name, bytes) ->
                    addBodyPart(MimeBodyPart().apply {
                        // Every attachment is typed application/octet-stream, whatever its name.
                        dataHandler = javax.activation.DataHandler(javax.mail.util.ByteArrayDataSource(bytes, "application/octet-stream"))
                        fileName = name
                    })
                }
            })
        }
        // saveChanges writes the MIME headers that follow from the content before the message is
        // delivered.
        message.saveChanges()
        // Places the message straight into the user's INBOX on the server, without going through
        // SMTP.
        greenMail.getUserManager().getUser("alice@example.org").deliver(message)
    }

    /**
     * onActivity runs the block on the main thread and returns after it, so the lateinit is set
     * before the return; the provider hands back the instance held in the activity's own store.
     */
    fun model(): ClearpostViewModel {
        lateinit var model: ClearpostViewModel
        scenario!!.onActivity { model = ViewModelProvider(it)[ClearpostViewModel::class.java] }
        return model
    }

    /** Answers the system picker that the app opened last with [data], as the user picking it. */
    fun pick(data: Uri) {
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            // Delivers RESULT_OK with data as the result Intent's data to the request the activity
            // started, the way a returning picker would.
            shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(data))
        }
        // Lets the composition settle on the picked result before the test goes on.
        compose.waitForIdle()
    }

    /** A file in the stub storage, as the document picker hands it over. */
    fun storedDocument(name: String, bytes: ByteArray): Uri {
        File(storage, name).writeBytes(bytes)
        return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, name)
    }

    /**
     * Reads the server's copy of a folder, so tests can check what the app stored or moved there.
     */
    fun serverMessages(folder: String) = greenMail.managers.imapHostManager.getFolder(greenMail.userManager.getUser("alice@example.org"), folder).messages.map { it.mimeMessage }

    /** Waits for [condition], letting the main thread run the app's work meanwhile. */
    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // Idling before each check lets recomposition and queued main-thread work run, so the
        // condition sees the current state.
        compose.waitForIdle()
        condition()
    }

    /**
     * Polls until at least one node matches. On timeout it prints the whole semantics tree at
     * unlimited depth and rethrows; on success it returns the first match.
     */
    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 30_000): SemanticsNodeInteraction {
        try {
            compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (error: androidx.compose.ui.test.ComposeTimeoutException) {
            println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE))
            throw error
        }
        return compose.onAllNodes(matcher)[0]
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) = waitFor(hasText(text, substring), timeoutMs)

    fun click(text: String, index: Int = 0) {
        waitForText(text)
        // waitForText waits for only one match, so an index above zero works only if that many
        // exact matches are already present.
        compose.onAllNodesWithText(text)[index].performClick()
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label], replacing what it holds. */
    fun type(label: String, value: String) {
        // hasSetTextAction limits the match to editable fields, and hasText finds the label
        // because the label's text is part of the field's merged semantics, so equal text
        // elsewhere is not picked.
        waitFor(hasSetTextAction() and hasText(label)).performTextReplacement(value)
        compose.waitForIdle()
    }

    /**
     * A single check with no waiting; tests wrap it in waitUntil when the text should disappear
     * later.
     */
    fun hasNoText(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()

    companion object {
        // Runs once when the class is first initialised, before any test instance exists, and
        // changes the JVM-wide default SSLContext for every test that follows.
        init {
            // The app checks the server's certificate against the phone's trusted ones: this phone
            // trusts GreenMail's self-signed test certificate, as if the user had installed it.
            val store = KeyStore.getInstance("PKCS12").apply { GreenMail::class.java.getResourceAsStream("/greenmail.p12").use { load(it, "changeit".toCharArray()) } }
            // The trust factory is given only this keystore, so the resulting context trusts its
            // certificate and nothing from the JVM's usual trust store.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            // Passing null for the key managers and the random source leaves those at their
            // defaults.
            SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) })
        }
    }
}
