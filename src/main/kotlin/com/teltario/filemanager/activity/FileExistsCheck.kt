/*
 * Checks on disk whether the file at the path held by the activity's view model currently exists.
 */
package com.teltario.filemanager.activity

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class FileExistsCheck(
    private val activity: SummaryActivity,
) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        File(SummaryActivity.getViewModelOf(activity).filePath()).exists()
}
