/*
 * Click callback that asks the view model to delete one rule by its id.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.RuleCard

internal class RuleDeleteAction(
    private val model: ClearpostViewModel,
    private val rule: RuleCard
) : () -> Unit {
    override fun invoke() {
        model.deleteRule(rule.id)
    }
}
