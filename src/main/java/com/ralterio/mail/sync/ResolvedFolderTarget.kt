/*
 * Pairs a FolderTarget with its javax.mail Folder, which may be null.
 */
package com.ralterio.mail.sync

import javax.mail.Folder

internal data class ResolvedFolderTarget(val target: FolderTarget, val folder: Folder?)
