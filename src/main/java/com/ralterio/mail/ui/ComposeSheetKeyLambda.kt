package com.ralterio.mail.ui

/**
 * Maps a lazy-list index to the key of items[index]; indexes outside items throw.
 */
internal class ComposeSheetKeyLambda(
	private val key: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? =
		key(items[index])
}
