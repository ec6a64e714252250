/*
 * Drives the account screens of the launched app against AppTestBase's GreenMail server, finding
 * every control by its visible text. Each test either seeds an account through the repository or
 * types one into the form. It then checks the on-screen messages and, where saving or deleting
 * matters, the rows in ClearpostDatabase and the passwords in CredentialStore. The send/receive
 * tests read the summary texts for whole-account and single-folder failures. The last test places
 * a restore file before launch to check the import at startup.
 */
package com.ralterio.mail

import com.icegreen.greenmail.util.ServerSetupTest
import com.ralterio.mail.data.ClearpostDatabase
import com.ralterio.mail.security.CredentialStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsTest : AppTestBase() {
    /**
     * Fills every form field by its label; the IMAP port defaults to the GreenMail IMAPS port, and
     * SMTP always uses GreenMail's SMTP port.
     */
    private fun fillAccountForm(email: String, imapPort: String = ServerSetupTest.IMAPS.port.toString()) {
        type("Name", "Alice")
        type("Email", email)
        type("Username", "alice@example.org")
        type("Password", "secret")
        type("IMAP host", "127.0.0.1")
        type("IMAP port", imapPort)
        type("SMTP host", "127.0.0.1")
        type("SMTP port", ServerSetupTest.SMTP.port.toString())
    }

    @Test
    fun accountAddedByTypingReceivesDeliveredMail() {
        deliver("Quarterly plan")
        launch()
        click("Settings")
        click("Add IMAP account")
        fillAccountForm("alice@example.org")
        click("Save")
        waitForText("Saved on Android")
        click("Mail")
        waitForText("Trash")
        click("Send/receive")
        waitForText("Quarterly plan")
        waitForText("Checked 1 account: 1 ok", substring = true)
    }

    @Test
    fun blankEmailOrTextPortSavesNothing() {
        launch()
        click("Settings")
        click("Add IMAP account")
        // An empty email leaves only that field invalid, so the first Save can fail on the email
        // check alone.
        fillAccountForm("")
        click("Save")
        waitForText("Enter an email address.")
        type("Email", "alice@example.org")
        // With the email now filled in, the non-numeric IMAP port is the only invalid field left.
        type("IMAP port", "imaps")
        click("Save")
        waitForText("Enter the IMAP and SMTP ports as numbers.")
        assertTrue(ClearpostDatabase(context).accounts().isEmpty())
    }

    @Test
    fun editWithBlankPasswordKeepsItAndTestPasses() {
        seedAccount()
        launch()
        click("Settings")
        // Only Name is retyped and the password field is left as shown; the passing Test
        // afterwards shows that the stored password still works.
        click("Edit")
        type("Name", "Alice Work")
        click("Save")
        waitForText("Alice Work")
        waitForText("Account settings updated")
        click("Test")
        waitForText("SMTP login: OK", substring = true)
        waitForText("Account test passed: IMAP and SMTP connectivity verified.")
    }

    @Test
    fun testWithoutStoredPasswordSaysSo() {
        seedAccount(password = "")
        launch()
        click("Settings")
        click("Test")
        waitForText("Account test failed: Password missing in Android secure store")
    }

    @Test
    fun openSelectsTheAccountAndDeleteRemovesItWithItsPassword() {
        val id = seedAccount()
        launch()
        click("Settings")
        click("Open")
        waitForText("Send/receive")
        waitUntil(10_000) { hasNoText("Add IMAP account") }
        click("Settings")
        click("Delete")
        waitUntil(10_000) { hasNoText("alice@example.org") }
        assertNull(CredentialStore(context).password(id))
    }

    @Test
    fun wrongPasswordShowsTheFailureAndItsRecommendation() {
        // The seeded password differs from the one GreenMail's user has, so the IMAP login fails.
        seedAccount(password = "wrong")
        deliver("Never listed")
        launch()
        click("Send/receive")
        waitForText("0 ok, 0 partial, 1 failed", substring = true)
        click("Settings")
        waitForText("Verify the username and app password", substring = true)
        assertTrue(hasNoText("Never listed"))
    }

    @Test
    fun aFolderThatFailsMakesThePassPartialAndIsNamed() {
        seedAccount()
        // A multipart message that declares a boundary but contains no parts, built from raw
        // header text.
        val broken = javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(java.util.Properties()), "Subject: Broken\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\nno parts\r\n".byteInputStream())
        greenMail.managers.imapHostManager.getFolder(greenMail.userManager.getUser("alice@example.org"), "Junk").appendMessage(broken, javax.mail.Flags(), java.util.Date())
        deliver("Fine")
        launch()
        click("Send/receive")
        waitForText("Fine")
        click("Settings")
        // The 6 counts INBOX plus the five folders AppTestBase creates; only 5 opened because Junk
        // failed, and nothing was queued to send.
        waitForText("partial: Sent 0 queued; opened 5/6 folders", substring = true)
        waitForText("1 failed; failures: Junk:", substring = true)
    }

    @Test
    fun restoreFileIsImportedWhenTheAppStarts() {
        val kept = seedAccount()
        val file = File(context.getExternalFilesDir(null), "clearpost-restore.json")
        file.parentFile!!.mkdirs()
        // The first entry reuses the seeded account's id with other hosts and another password;
        // the second has no id and has full connection settings.
        file.writeText(
            """{"accounts":[{"id":"$kept","email":"alice@example.org","imapHost":"imap.elsewhere.example","smtpHost":"smtp.elsewhere.example","password":"other"},
            {"name":"Restored","email":"alice@example.org","username":"alice@example.org","imapHost":"127.0.0.1",
            "imapPort":${ServerSetupTest.IMAPS.port},"smtpHost":"127.0.0.1","smtpPort":${ServerSetupTest.SMTP.port},"newestLimit":25,"password":"secret"}]}""",
        )
        launch()
        click("Settings")
        waitForText("Restored from debug build migration")
        assertFalse(file.exists())
        // The destructuring expects the seeded account first and the restored one second; with
        // fewer than two accounts it throws.
        val (existing, restored) = ClearpostDatabase(context).accounts()
        assertEquals(Triple(kept, "127.0.0.1", "secret"), Triple(existing.id, existing.imapHost, CredentialStore(context).password(kept)))
        assertEquals("secret", CredentialStore(context).password(restored.id))
    }
}
