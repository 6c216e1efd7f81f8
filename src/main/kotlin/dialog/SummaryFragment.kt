package dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.teltario.filemanager.R
import com.teltario.filemanager.service.TextExtractService

/**
 * Asks which model makes the summary: the one on this device or the AI cloud service. The choice
 * goes to the fragment manager as the result under this dialog's tag, as "model_preference";
 * going back chooses none.
 */
class SummaryFragment : DialogFragment() {
    companion object {
        const val KEY_MODEL_PREFERENCE = "model_preference"
        private val MODELS = arrayOf(TextExtractService.ModelPreference.OFFLINE, TextExtractService.ModelPreference.ONLINE)

        fun create() = SummaryFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.summary_choose_model)
            .setItems(R.array.summary_models) { _, which ->
                parentFragmentManager.setFragmentResult(tag.orEmpty(), bundleOf(KEY_MODEL_PREFERENCE to MODELS[which].value))
            }
            .create()

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        parentFragmentManager.setFragmentResult(tag.orEmpty(), Bundle())
    }
}
