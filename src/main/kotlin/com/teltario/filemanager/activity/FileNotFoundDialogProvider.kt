/*
 * Creates a new simple dialog fragment on each call, built from the file-not-found and
 * file-deleted summary strings and the platform OK label.
 */
package com.teltario.filemanager.activity

import androidx.fragment.app.DialogFragment
import com.teltario.filemanager.R
import dialog.SimpleDialogFragment

internal object FileNotFoundDialogProvider : () -> DialogFragment {
    override fun invoke(): DialogFragment =
        SimpleDialogFragment.newInstance(
            R.string.summary_file_not_found,
            R.string.summary_file_deleted,
            android.R.string.ok,
            0
        )
}
