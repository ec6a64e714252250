package com.ralterio.mail.ui

/**
 * Maps a lazy-list index to the content type of items[index]; indexes outside items throw.
 */
internal class ComposeSheetContentTypeLambda(
	private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? =
		contentType(items[index])
}
