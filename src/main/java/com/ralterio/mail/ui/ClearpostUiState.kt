/*
 * Gathers everything the UI draws into one immutable value: the dashboard snapshot, the message
 * list and selection, filter flags, calendar sync settings, notification and mute choices, which
 * editor dialog is open, and the draft behind each editor. Every property has a default, so a call
 * with no arguments gives a complete starting state.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.DashboardState
import com.ralterio.mail.data.DeviceCalendar
import com.ralterio.mail.data.MailMessage

/**
 * All properties are vals, so a new state comes from copy(), which keeps every field not named.
 * The defaults open the Mail tab on the Inbox folder in the Agenda view, with every filter off and
 * every editor hidden. The calendar sync window covers 1 day back and 365 days ahead.
 */
data class ClearpostUiState(
    val snapshot: DashboardState = DashboardState(),
    val messages: List<MailMessage> = emptyList(),
    val selectedMessage: MailMessage? = null,
    val selectedAccountId: String = "",
    val folder: String = "Inbox",
    val query: String = "",
    val unreadOnly: Boolean = false,
    val attachmentsOnly: Boolean = false,
    val flaggedOnly: Boolean = false,
    val selectedMessageIds: Set<String> = emptySet(),
    val calendarView: String = "Agenda",
    val deviceCalendars: List<DeviceCalendar> = emptyList(),
    val selectedDeviceCalendarId: String = "",
    val calendarSyncStatus: String = "",
    val calendarSyncPastDays: Int = 1,
    val calendarSyncFutureDays: Int = 365,
    val notificationsEnabled: Boolean = true,
    val syncNotificationsEnabled: Boolean = true,
    val calendarNotificationsEnabled: Boolean = true,
    val backgroundSyncEnabled: Boolean = true,
    val powerPolicyWarning: String = "",
    val safeHtml: Boolean = true,
    val disabledAccountIds: Set<String> = emptySet(),
    val mutedAccountIds: Set<String> = emptySet(),
    val mutedFolderKeys: Set<String> = emptySet(),
    val deletedTombstoneCount: Int = 0,
    val tab: AppTab = AppTab.Mail,
    val loading: Boolean = false,
    val status: String = "",
    val showAddAccount: Boolean = false,
    val showCompose: Boolean = false,
    val showCalendarEditor: Boolean = false,
    val showContactEditor: Boolean = false,
    val showRuleEditor: Boolean = false,
    val showAdvancedSearch: Boolean = false,
    val quickText: String = "",
    val accountDraft: AccountDraft = AccountDraft(),
    val composeDraft: ComposeDraft = ComposeDraft(),
    val eventDraft: EventDraft = EventDraft(),
    val contactDraft: ContactDraft = ContactDraft(),
    val ruleDraft: RuleDraft = RuleDraft(),
    val searchDraft: SearchDraft = SearchDraft(),
)
