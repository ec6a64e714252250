/*
 * Runs the message view's attachment actions end to end against the GreenMail server held by the
 * base class. Each test seeds an account, delivers one message with two attachments, syncs, and
 * opens the message. It then checks what the action produced: started intents, files in the picked
 * folder, or a forwarded message on the server. Every check compares bytes with the delivered
 * payloads. Started activities are read from Robolectric's shadow queue in order, so the queue is
 * emptied before the first click.
 */
package com.ralterio.mail

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.ralterio.mail.stubs.FolderDocumentsProvider
import java.io.File
import javax.mail.Flags
import javax.mail.internet.MimeMultipart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AttachmentsTest : AppTestBase() {
    /**
     * Two payloads of different sizes and content let every assertion tell the first attachment
     * from the second.
     */
    private val alpha = "alpha".toByteArray()
    private val beta = byteArrayOf(1, 2, 3)
    /**
     * Answering a folder pick with this tree URI makes saved files show up under `storage`, where
     * the save tests read them back.
     */
    private val tree: Uri get() = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT)

    private fun openMessageWithFiles() {
        seedAccount()
        deliver("Files", attachments = mapOf("a.txt" to alpha, "b.bin" to beta))
        launch()
        click("Send/receive")
        click("Files")
        // The second attachment's row is awaited so that both rows are on screen before any button
        // is clicked.
        waitForText("Attachment: b.bin")
        // The queue is emptied here so that later peek and next calls only see activities started
        // by the clicks under test.
        while (shadowOf(context).nextStartedActivity != null) Unit // the start's permission requests
    }

    /**
     * The whole content URI is read into memory, and `!!` fails the test if the resolver cannot
     * open it.
     */
    private fun bytes(uri: Uri) = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Share actions start a chooser, and the intent the app really built is inside its
     * EXTRA_INTENT, so it is unwrapped here.
     */
    private fun nextChooserTarget(): Intent = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun openAndShareHandTheServersBytesToOtherApps() {
        openMessageWithFiles()
        click("Open")
        // Peeking waits without using up the entry, so the `nextStartedActivity` call below still
        // gets it.
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val view = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertArrayEquals(alpha, bytes(view.data!!))
        click("Share")
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val send = nextChooserTarget()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertArrayEquals(alpha, bytes(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!))
        // Share all should give one SEND_MULTIPLE whose streams keep attachment order, so the
        // first URI holds `alpha` and the second `beta`.
        click("Share all")
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        val sendAll = nextChooserTarget()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sendAll.action)
        assertEquals(listOf(alpha.toList(), beta.toList()), sendAll.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.map { bytes(it).toList() })
    }

    @Test
    fun savedFilesLandInThePickedFolderWhichIsRemembered() {
        openMessageWithFiles()
        click("Save to last folder")
        // Before any folder has been picked, the quick save gives a status message and writes
        // nothing.
        waitForText("No save folder chosen yet: use Save first.")
        click("Save")
        pick(tree)
        waitForText("Saved 1 attachment.")
        assertArrayEquals(alpha, File(storage, "a.txt").readBytes())
        // The file is deleted so the next check proves it was written again, not left over.
        File(storage, "a.txt").delete()
        // No picker is answered here, so the save only works if the folder picked above was
        // remembered; this time it writes both attachments.
        click("Save to last folder")
        waitForText("Saved 2 attachments.")
        assertArrayEquals(alpha, File(storage, "a.txt").readBytes())
        assertArrayEquals(beta, File(storage, "b.bin").readBytes())
        // The folder is emptied so the Save all result can be seen.
        storage.listFiles()!!.forEach { it.delete() }
        click("Save all")
        pick(tree)
        // Polling until the length is 3 waits for `beta`'s three bytes to be fully written, not
        // just for the file to exist.
        waitUntil { File(storage, "b.bin").exists() && File(storage, "b.bin").length() == 3L }
        assertArrayEquals(alpha, File(storage, "a.txt").readBytes())
    }

    @Test
    fun forwardedFilesArriveAttached() {
        openMessageWithFiles()
        click("Forward files")
        waitFor(hasSetTextAction() and hasText("Fwd: Files"))
        type("To", "carol@example.org")
        click("Send")
        waitUntil { greenMail.receivedMessages.any { it.subject == "Fwd: Files" } }
        val forwarded = greenMail.receivedMessages.single { it.subject == "Fwd: Files" }
        val parts = forwarded.content as MimeMultipart
        // Part 0 is the text body, so the attachments are read from index 1 on, in their original
        // order.
        assertEquals(listOf("a.txt" to alpha.toList(), "b.bin" to beta.toList()), (1 until parts.count).map { parts.getBodyPart(it).let { part -> part.fileName to part.inputStream.readBytes().toList() } })
    }

    @Test
    fun messageGoneFromTheServerGivesAStatus() {
        openMessageWithFiles()
        // All INBOX messages are deleted and expunged on the server while the app's cached list
        // still shows the message, so Open has to fetch from a message that no longer exists.
        greenMail.managers.imapHostManager.getFolder(greenMail.userManager.getUser("alice@example.org"), "INBOX").apply {
            messages.forEach { it.setFlag(Flags.Flag.DELETED, true) }
            expunge()
        }
        click("Open")
        waitForText("Attachment not available: Server message not found")
    }
}
