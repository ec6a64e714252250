/*
 * Turns a per-contact key function into the index-based key function a lazy list takes, reading
 * the same items as the rows.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ContactCard

/**
 * Maps a lazy-list index to the key of items[index]; indexes outside items throw.
 */
internal class ComposeSheetItemKey(
	private val key: (ContactCard) -> Any,
	private val items: List<ContactCard>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any =
		key(items[index])
}
