/*
 * Gives rule lists a null content type; unlike the Any?-typed objects, it accepts only a RuleCard.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.RuleCard

internal object RuleNullContentType : (RuleCard) -> Nothing? {
    /**
     * Returns null for every rule; the return type allows no other value.
     */
    override fun invoke(item: RuleCard): Nothing? = null
}
