/*
 * Draws a filled edit button and an outlined delete button for one rule, and each button passes
 * that rule to the view model.
 */
package com.ralterio.mail.ui

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ralterio.mail.data.RuleCard

internal class RuleActionButtons(
    private val model: ClearpostViewModel,
    private val rule: RuleCard
) {
    @Composable
    operator fun invoke() {
        // Remembering on model and rule keeps the same click object across recompositions until
        // one of them changes. Both labels come from shared static content.
        Button(
            onClick = remember(model, rule) { RuleEditAction(model, rule) },
            content = StaticContent.editRuleButtonLabel
        )
        OutlinedButton(
            onClick = remember(model, rule) { RuleDeleteAction(model, rule) },
            content = StaticContent.deleteRuleButtonLabel
        )
    }
}
