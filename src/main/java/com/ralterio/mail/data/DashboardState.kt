/*
 * Bundles every list a dashboard reads into one immutable value; each list defaults to empty, so
 * DashboardState() alone is a valid state with no data.
 */
package com.ralterio.mail.data

data class DashboardState(
    val accounts: List<MailAccount> = emptyList(),
    val folders: List<MailFolder> = emptyList(),
    val messages: List<MailMessage> = emptyList(),
    val outbox: List<OutboxItem> = emptyList(),
    val remoteActions: List<RemoteAction> = emptyList(),
    val syncHistory: List<SyncRun> = emptyList(),
    val calendarEvents: List<CalendarEvent> = emptyList(),
    val contacts: List<ContactCard> = emptyList(),
    val rules: List<RuleCard> = emptyList()
)
