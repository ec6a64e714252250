/*
 * Covers composing and the outbox against GreenMail's SMTP. It checks a send with Cc and an
 * attachment, refusal of a missing recipient or a bad schedule time, and worker-driven scheduled
 * sends. It also covers drafts edited from the Settings outbox list, recovery after an SMTP
 * failure, and the attachment size cap. Each test checks both what reached the server and the
 * status of the ClearpostDatabase outbox row. Seen statuses include draft, scheduled, queued,
 * needs-review, failed and sent.
 */
package com.ralterio.mail

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import com.ralterio.mail.data.ClearpostDatabase
import javax.mail.Message
import javax.mail.internet.MimeMultipart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ComposeTest : AppTestBase() {
    private fun outbox() = ClearpostDatabase(context).outbox()

    /**
     * Waiting for the account row first makes sure an account exists before Compose opens. The
     * body comes from the subject so messages can be told apart.
     */
    private fun composeTo(to: String, subject: String) {
        waitForText("alice@example.org")
        click("Compose")
        type("To", to)
        type("Subject", subject)
        type("Message", "Body of $subject")
    }

    @Test
    fun typedMessageReachesTheServerWithItsCcAndAttachment() {
        seedAccount()
        val document = storedDocument("notes.txt", "attached bytes".toByteArray())
        launch()
        composeTo("bob@example.org", "Status report")
        type("Cc", "carol@example.org")
        click("Attach files")
        pick(document)
        waitForText("notes.txt")
        click("Send")
        // GreenMail keeps one received copy per recipient, so To plus Cc gives two copies.
        waitUntil { greenMail.receivedMessages.size == 2 }
        val sent = greenMail.receivedMessages.first()
        assertEquals("Status report", sent.subject)
        assertEquals("carol@example.org", sent.getRecipients(Message.RecipientType.CC).single().toString())
        // Part 0 is the typed body, and the picked document is expected as part 1 with its file
        // name kept.
        val part = (sent.content as MimeMultipart).getBodyPart(1)
        assertEquals("notes.txt", part.fileName)
        assertEquals("attached bytes", part.inputStream.readBytes().decodeToString())
        // The local row is polled because it becomes "sent" only after the server has taken the
        // message.
        waitUntil(30_000) { outbox().singleOrNull()?.status == "sent" }
        click("Sent")
        waitForText("Status report")
    }

    @Test
    fun blankRecipientOrPastTimeIsRefused() {
        seedAccount()
        launch()
        waitForText("alice@example.org")
        click("Compose")
        click("Send")
        waitForText("Choose an account and recipient before sending.")
        type("To", "bob@example.org")
        type("Send at (yyyy-MM-dd HH:mm)", "2020-01-01 09:00")
        click("Schedule")
        // A send time in the past is refused.
        waitForText("Enter a future send time.")
        click("1 hour")
        // "1 hour" should fill the field with now + 3,600,000 ms in the same format
        // `formatEventTime` uses.
        waitFor(hasSetTextAction() and hasText(com.ralterio.mail.ui.formatEventTime(System.currentTimeMillis() + 3_600_000)))
        click("Clear")
        click("Schedule")
        // An empty send time is refused too.
        waitForText("Enter a future send time.")
        // None of the refused attempts may leave an outbox row.
        assertTrue(outbox().isEmpty())
    }

    @Test
    fun scheduledMessageIsSentByTheWorkerOnlyOnceDue() {
        seedAccount()
        launch()
        composeTo("bob@example.org", "Later")
        click("Tomorrow")
        click("Schedule")
        waitForText("Message scheduled for", substring = true)
        val item = outbox().single()
        assertEquals("scheduled", item.status)
        val workManager = WorkManager.getInstance(context)
        fun runScheduledWork() {
            // `single` expects exactly one instance of the unique "scheduled" work.
            val work = workManager.getWorkInfosForUniqueWork("clearpost.full-send-receive.scheduled").get().single()
            WorkManagerTestInitHelper.getTestDriver(context)!!.apply {
                setInitialDelayMet(work.id)
                setAllConstraintsMet(work.id)
            }
            waitUntil(30_000) { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        }
        // The worker runs while the message is still a day off, so it must leave the row scheduled
        // and send nothing.
        runScheduledWork()
        assertEquals("scheduled", outbox().single().status)
        assertTrue(greenMail.receivedMessages.isEmpty())
        // The row is rewritten with `scheduledAt` one second in the past, and the worker is
        // scheduled from now, so the next run finds it due.
        ClearpostDatabase(context).enqueueOutbox(item.copy(scheduledAt = System.currentTimeMillis() - 1_000))
        model().scheduleSendWorker(System.currentTimeMillis())
        runScheduledWork()
        assertEquals("sent", outbox().single().status)
        assertEquals("Later", greenMail.receivedMessages.single().subject)
    }

    @Test
    fun draftIsKeptUnsentAndTheOutboxEditsDeletesAndRetries() {
        seedAccount()
        launch()
        composeTo("bob@example.org", "Draft one")
        click("Draft")
        waitForText("Draft saved.")
        click("Send/receive")
        waitForText("Checked 1 account", substring = true)
        // Send/receive must not send a row with draft status.
        assertEquals("draft", outbox().single().status)
        click("Settings")
        waitForText("bob@example.org: Draft one")
        // Index 1 picks the second "Edit" node on the Settings screen.
        click("Edit", index = 1)
        type("Subject", "Draft edited")
        click("Send")
        waitUntil(30_000) { greenMail.receivedMessages.size == 1 }
        assertEquals("Draft edited", greenMail.receivedMessages.single().subject)
        // Sending the edited draft reuses its row, so the outbox still holds one row, now "sent".
        assertEquals(listOf("sent"), outbox().map { it.status })
        click("Settings")
        click("Delete", index = 1)
        waitUntil(10_000) { outbox().isEmpty() }
    }

    @Test
    fun smtpFailureNeedsReviewAndRetrySendsIt() {
        seedAccount()
        // With SMTP stopped, the send cannot complete.
        greenMail.smtp.stopService()
        launch()
        composeTo("bob@example.org", "Unsure")
        click("Send")
        // A failed connection leaves the row at "needs-review", not "failed".
        waitUntil(60_000) { outbox().singleOrNull()?.status == "needs-review" }
        greenMail.stop()
        // A new GreenMail instance starts with no users, so the mailbox is registered again before
        // retrying.
        greenMail = GreenMail(arrayOf(ServerSetupTest.SMTP, ServerSetupTest.IMAPS)).apply { start() }
        greenMail.setUser("alice@example.org", "alice@example.org", "secret")
        click("Settings")
        waitForText("needs-review - SMTP completion was not confirmed", substring = true)
        click("Retry")
        // Retry only puts the row back in the queue; the actual send waits for the next
        // Send/receive.
        waitUntil(10_000) { outbox().single().status == "queued" }
        click("Mail")
        click("Send/receive")
        waitUntil(30_000) { greenMail.receivedMessages.size == 1 }
    }

    @Test
    fun attachmentsOverFifteenMegabytesFail() {
        seedAccount()
        // 16 × 1024 × 1024 = 16,777,216 bytes, which is over the 15 MB cap.
        val big = storedDocument("big.bin", ByteArray(16 * 1024 * 1024))
        launch()
        composeTo("bob@example.org", "Too big")
        click("Attach files")
        pick(big)
        click("Send")
        // The oversized send fails with the stated error, and nothing reaches the server.
        waitUntil(60_000) { outbox().singleOrNull()?.status == "failed" }
        assertEquals("Attachments exceed the 15 MB send limit.", outbox().single().error)
        assertTrue(greenMail.receivedMessages.isEmpty())
    }
}
