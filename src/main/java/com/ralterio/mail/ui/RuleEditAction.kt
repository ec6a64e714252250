/*
 * Click callback that hands the whole rule object to the view model for editing.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.RuleCard

internal class RuleEditAction(
    private val model: ClearpostViewModel,
    private val rule: RuleCard
) : () -> Unit {
    override fun invoke() {
        model.editRule(rule)
    }
}
