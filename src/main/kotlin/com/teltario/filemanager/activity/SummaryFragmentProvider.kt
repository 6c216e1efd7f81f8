/*
 * Creates a new summary fragment on each call, exposed as a dialog fragment.
 */
package com.teltario.filemanager.activity

import androidx.fragment.app.DialogFragment
import dialog.SummaryFragment

internal object SummaryFragmentProvider : () -> DialogFragment {
    override fun invoke(): DialogFragment = SummaryFragment.create()
}
