package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * A message with a title and up to two buttons (a zero text leaves a button out). The button that
 * is clicked goes to the fragment manager as the result under this dialog's tag, as "which".
 */
class SimpleDialogFragment : DialogFragment() {
    companion object {
        const val KEY_WHICH = "which"

        fun newInstance(titleResId: Int, messageResId: Int, positiveResId: Int, negativeResId: Int) =
            SimpleDialogFragment().apply {
                arguments = bundleOf(
                    "title" to titleResId, "message" to messageResId,
                    "positive" to positiveResId, "negative" to negativeResId
                )
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val onClick = { _: Any, which: Int -> parentFragmentManager.setFragmentResult(tag.orEmpty(), bundleOf(KEY_WHICH to which)) }
        return AlertDialog.Builder(requireContext()).apply {
            setTitle(args.getInt("title"))
            setMessage(args.getInt("message"))
            if (args.getInt("positive") != 0) setPositiveButton(args.getInt("positive"), onClick)
            if (args.getInt("negative") != 0) setNegativeButton(args.getInt("negative"), onClick)
        }.create()
    }
}
