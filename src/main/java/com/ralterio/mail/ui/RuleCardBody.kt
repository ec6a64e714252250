/*
 * Lays out the body of a rule card: its condition, its action in the muted colour, an Enabled or
 * Paused status, and then the rule's edit and delete buttons.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralterio.mail.data.RuleCard

internal class RuleCardBody(
    private val rule: RuleCard,
    private val model: ClearpostViewModel
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(rule.condition)
        Text(rule.action, color = Muted)
        Text(if (rule.enabled) "Enabled" else "Paused", color = ClearpostBlue)
        ActionWrap { RuleActionButtons(model, rule)() }
    }
}
