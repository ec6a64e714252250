/*
 * Maps a list index to the content type that the supplied function gives the rule at that
 * position.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.RuleCard

internal class RuleItemContentType(
    private val contentType: (RuleCard) -> Any?,
    private val items: List<RuleCard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
