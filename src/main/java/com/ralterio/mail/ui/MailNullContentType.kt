/*
 * Like ContactNullContentType, an Any?-typed function that returns null for every item.
 */
package com.ralterio.mail.ui

internal object MailNullContentType : (Any?) -> Nothing? {
	/**
	 * Ignores the item and always returns null, whatever is passed.
	 */
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
