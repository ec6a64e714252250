/*
 * Maps a list index to the key produced for the rule at that position.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.RuleCard

internal class RuleItemKey(
    private val key: (RuleCard) -> Any,
    private val items: List<RuleCard>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
