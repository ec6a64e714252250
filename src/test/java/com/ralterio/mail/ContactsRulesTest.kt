/*
 * Drives the contacts and rules tabs through the UI. The contacts test covers adding, validation,
 * editing, merging duplicates, starting an email, and deleting. The rules test types a rule in and
 * checks that the next Send/receive moves matching delivered mail. It then edits and deletes the
 * rule.
 */
package com.ralterio.mail

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.ralterio.mail.data.ClearpostDatabase
import org.junit.Assert.assertEquals
import org.junit.Test

class ContactsRulesTest : AppTestBase() {
    /**
     * The helper always ends with Save, so callers next see either a saved contact or a validation
     * message.
     */
    private fun addContact(name: String, email: String) {
        click("Add contact")
        type("Name", name)
        type("Email", email)
        click("Save")
    }

    @Test
    fun contactsAreAddedEditedMergedEmailedAndDeleted() {
        launch()
        click("Contacts")
        waitForText("No Android contacts yet.")
        // An empty email is refused and the dialog stays open, so it is closed by hand.
        addContact("Nobody", "")
        waitForText("Enter an email address.")
        click("Close")
        addContact("Bob", "bob@example.org")
        waitForText("Contact saved")
        click("Edit")
        type("Phone", "555-0101")
        click("Save")
        waitForText("555-0101")
        // A blank name, a leading space and upper-case letters should still count as a duplicate
        // of the earlier address.
        addContact("", " BOB@example.org")
        // Merging is only clicked once both rows are stored.
        waitUntil { ClearpostDatabase(context).contacts().size == 2 }
        click("Merge duplicates")
        waitForText("Merged 1 duplicate contact.")
        // After the merge, the kept contact has the original name and the phone added later.
        assertEquals(listOf("Bob" to "555-0101"), ClearpostDatabase(context).contacts().map { it.name to it.phone })
        click("Email")
        waitFor(hasSetTextAction() and hasText("bob@example.org"))
        click("Close")
        click("Delete")
        waitForText("No Android contacts yet.")
    }

    @Test
    fun ruleTypedInMovesDeliveredMailAtSendReceive() {
        seedAccount()
        deliver("From Bob", from = "bob@example.org")
        deliver("From Carol", from = "carol@example.org")
        launch()
        click("Rules")
        waitForText("No Android rules yet.")
        click("Add rule")
        type("Rule name", "Bob to archive")
        type("Condition (from/subject/body contains ...)", "from contains bob")
        type("Action (move to archive, junk, trash or a folder)", "move to archive")
        click("Save")
        waitForText("Bob to archive")
        waitForText("Enabled")
        click("Mail")
        click("Send/receive")
        // The sync status should count the one rule action, and the moved message leaves the Inbox
        // list.
        waitForText("; 1 rule action", substring = true)
        waitForText("From Carol")
        assertEquals(true, hasNoText("From Bob"))
        click("Archive")
        // The moved message shows up in Archive.
        waitForText("From Bob")
        click("Rules")
        click("Edit")
        type("Rule name", "Bob rule")
        click("Save")
        waitForText("Bob rule")
        click("Delete")
        waitForText("No Android rules yet.")
    }
}
