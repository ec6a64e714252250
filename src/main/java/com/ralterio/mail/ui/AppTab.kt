/*
 * Lists the app's five tabs, each carrying a display label equal to its name.
 */
package com.ralterio.mail.ui

enum class AppTab(val label: String) {
  Mail("Mail"),
  Calendar("Calendar"),
  Contacts("Contacts"),
  Rules("Rules"),
  Settings("Settings"),
}
