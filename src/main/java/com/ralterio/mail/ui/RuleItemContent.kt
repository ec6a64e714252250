/*
 * Renders the rule at a given lazy-list index as a card titled with the rule's name, and fills the
 * card with that rule's body.
 */
package com.ralterio.mail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralterio.mail.data.RuleCard

internal class RuleItemContent(
    private val items: List<RuleCard>,
    private val model: ClearpostViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rule = items[index]
        // Here this is the card's ColumnScope, which is passed on to the body.
        SectionCard(rule.name) { RuleCardBody(rule, model)(this) }
    }
}
