/*
 * Describes an attachment by name, path and MIME type, parsed from one tab-separated line.
 */
package com.ralterio.mail.ui

data class AttachmentRef(val name: String, val path: String = "", val mime: String = "application/octet-stream") {
  companion object {
    /**
     * A blank name falls back to the whole line, and a blank mime falls back to octet-stream; for
     * example, "a.pdf" gives an empty path.
     */
    fun parse(line: String): AttachmentRef {
      val parts = line.split("\t")
      return AttachmentRef(
        name = parts.getOrNull(0).orEmpty().ifBlank { line },
        path = parts.getOrNull(1).orEmpty(),
        mime = parts.getOrNull(2).orEmpty().ifBlank { "application/octet-stream" },
      )
    }
  }
}
