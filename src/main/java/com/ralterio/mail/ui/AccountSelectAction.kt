/*
 * Click callback that asks the view model to select one account by its id.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.MailAccount

internal class AccountSelectAction(
    private val model: ClearpostViewModel,
    private val account: MailAccount
) : () -> Unit {
    override fun invoke() {
        model.selectAccount(account.id)
    }
}
