/*
 * Stores, reads and deletes account passwords as strings in a private shared preferences file
 * keyed by account id. Writes use apply, so they persist asynchronously after the call returns. A
 * missing id reads as null.
 */
package com.ralterio.mail.security

import android.content.Context

/**
 * Account passwords, kept in the app's private preferences under the account id.
 */
class CredentialStore(context: Context) {
    private val preferences = context.getSharedPreferences("clearpost.credentials", Context.MODE_PRIVATE)

    fun savePassword(accountId: String, password: String) {
        preferences.edit().putString(accountId, password).apply()
    }

    fun password(accountId: String): String? = preferences.getString(accountId, null)

    fun remove(accountId: String) {
        preferences.edit().remove(accountId).apply()
    }
}
