/*
 * Adapts a per-contact content-type function to the index form a lazy list asks for; items must be
 * the same list the rows come from.
 */
package com.ralterio.mail.ui

import com.ralterio.mail.data.ContactCard

/**
 * Maps a lazy-list index to the content type of items[index]; indexes outside items throw.
 */
internal class ComposeSheetItemContentType(
	private val contentType: (ContactCard) -> Any?,
	private val items: List<ContactCard>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? =
		contentType(items[index])
}
