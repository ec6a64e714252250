/*
 * Passes each search query string straight on to the view model's search.
 */
package com.ralterio.mail.ui

internal class SearchQueryHandler(
    private val model: ClearpostViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        model.search(query)
    }
}
