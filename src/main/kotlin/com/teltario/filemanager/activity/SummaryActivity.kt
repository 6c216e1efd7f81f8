/*
 * Runs one file's AI summary page as a chain of checks in proceed. The file must exist, and a
 * stored summary is shown at once. Otherwise the personal-data consent and a model choice must be
 * in place before the bound text extract service is asked to summarise. The view model holds the
 * current SummaryState and the (path, model preference) target, onCreate starts a fresh set of
 * collectors for each new state, and a later target change goes to RecreateOnTargetChange. Service
 * calls go through withService, which holds one action until the binding connects.
 */
package com.teltario.filemanager.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.airbnb.lottie.LottieAnimationView
import com.teltario.filemanager.R
import com.teltario.filemanager.service.TextExtractService
import dialog.SimpleDialogFragment
import dialog.SummaryFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import o3.SessionStore
import p3.AiSummaryPersonalPrivacyChecker
import summary.SummaryState
import java.io.File

/**
 * The AI summary of one file: asks for the personal-data consent and the model first, then has
 * the text extract service summarise the file and shows the summary while it is made; a file whose
 * summary is stored shows that one.
 */
class SummaryActivity : PersistCollapsedActivity() {

    class SummaryViewModel : ViewModel() {
        /**
         * Stays null until a summary is started or a stored one is loaded. proceed does nothing
         * while it is set, and each new value restarts the collectors in onCreate.
         */
        val summary = MutableStateFlow<SummaryState?>(null)
        /** The file and model preference that the page is for. */
        val target = MutableStateFlow<Pair<String?, String?>>(null to null)

        fun summaryFlow(): Flow<SummaryState?> = summary

        /**
         * A missing path becomes an empty string, so callers never get null.
         */
        fun filePath(): String = target.value.first.orEmpty()
    }

    companion object {
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_MODEL_PREFERENCE = "model_preference"
        const val ACTION_CANCEL = "filemanager.intent.action.cancel.summary"
        const val PREF_MODEL_PREFERENCE = "summary_model_preference"
        private const val TAG_MODEL = "summary_model"
        private const val TAG_FILE_NOT_FOUND = "summary_file_not_found"
        private const val TAG_FAILED = "summary_failed"

        @JvmStatic
        fun start(context: Context, file: File) {
            // Only the path is passed, so modelPreference falls back to the saved value or the
            // default.
            context.startActivity(Intent(context, SummaryActivity::class.java).putExtra(EXTRA_FILE_PATH, file.absolutePath))
        }

        fun getViewModelOf(activity: SummaryActivity) = activity.viewModel

        /** Follows the summary's cancelled flag: a cancelled summary is left to the service. */
        fun setRunning(activity: SummaryActivity, cancelled: Boolean) {
            // Only the cancelled case does anything. The service was started as well as bound, so
            // unbinding leaves it to finish the cancel on its own.
            if (cancelled) {
                activity.unbind()
            }
        }

        fun showQuotaDialogOf(activity: SummaryActivity) {
            // No result listener is registered for this tag in this class, so OK only dismisses
            // the dialog and the page stays open.
            activity.show(SimpleDialogFragment.newInstance(R.string.summary_paused_title, R.string.summary_quota_exceeded, android.R.string.ok, 0), "summary_quota")
        }

        fun showFailDialogOf(activity: SummaryActivity, reason: SummaryState.FailureReason) {
            // TAG_FAILED's listener in onCreate finishes the page when OK is clicked.
            activity.show(SimpleDialogFragment.newInstance(R.string.summary_failed, reason.messageResId, android.R.string.ok, 0), TAG_FAILED)
        }
    }

    private val viewModel by ViewModelLazy(
        SummaryViewModel::class, ActivityOwnedViewModelStore(this), ActivityViewModelFactory(this), ActivityCreationExtras(null, this)
    )
    /**
     * Set only while connected, so it is null before the binding completes and again after a
     * disconnect.
     */
    private var service: TextExtractService? = null
    /**
     * Holds at most one pending action: a second withService call before the connection replaces
     * the first.
     */
    private var onService: ((TextExtractService) -> Unit)? = null
    /**
     * True from a successful bindService until unbind. It stays true across a disconnect, so
     * withService waits for the reconnect instead of binding again.
     */
    private var bound = false
    /**
     * Lets proceed tell the first missing consent, which opens the consent page, apart from a
     * return without consent, which finishes the page.
     */
    private var consentAsked = false
    /**
     * The check that is still running, so a resume that comes while it is suspended doesn't start
     * a second one.
     */
    private var proceeding: Job? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves service unset and the pending action still waiting.
            val connected = (binder as? TextExtractService.LocalBinder)?.getService() ?: return
            service = connected
            // The pending action runs once, on the main thread where connection callbacks arrive,
            // and is then cleared.
            onService?.invoke(connected)
            onService = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // bound stays true: with BIND_AUTO_CREATE the system reconnects when the service
            // restarts and calls onServiceConnected again.
            service = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)
        setupActionBar()

        val path = intent.getStringExtra(EXTRA_FILE_PATH) ?: intent.data?.path
        // When the view model already holds this path, the current summary is kept. A different
        // path clears it and takes the model choice from the intent.
        if (viewModel.target.value.first != path) {
            viewModel.summary.value = null
            viewModel.target.value = path to intent.getStringExtra(EXTRA_MODEL_PREFERENCE)
        }

        // Any button of these two dialogs closes the page, and the which value is not read.
        supportFragmentManager.setFragmentResultListener(TAG_FILE_NOT_FOUND, this) { _, _ -> finish() }
        supportFragmentManager.setFragmentResultListener(TAG_FAILED, this) { _, _ -> finish() }
        supportFragmentManager.setFragmentResultListener(TAG_MODEL, this) { _, result ->
            val value = result.getString(SummaryFragment.KEY_MODEL_PREFERENCE)
            // A result without a model value closes the page. Otherwise the choice is saved for
            // later pages and the checks run again.
            if (value == null) {
                finish()
            } else {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_MODEL_PREFERENCE, value).apply()
                proceed()
            }
        }

        val primaryButton = findViewById<Button>(R.id.summary_primary_button)
        val animationView = findViewById<LottieAnimationView>(R.id.summary_animation)
        val progressBar = findViewById<ProgressBar>(R.id.summary_progress)
        val fileNameView = findViewById<TextView>(R.id.summary_file_name)
        val loader = SummaryLoader(
            this, fileNameView, findViewById(R.id.summary_base_name), findViewById(R.id.summary_status_bar),
            animationView, findViewById(R.id.summary_notice), findViewById(R.id.summary_notice_text),
            findViewById<ScrollView>(R.id.summary_scroll), progressBar, primaryButton,
            findViewById(R.id.summary_secondary_button), findViewById(R.id.summary_buttons),
            findViewById(R.id.summary_cancel_button), findViewById(R.id.summary_title),
            findViewById(R.id.summary_subtitle), findViewById(R.id.summary_message)
        )
        lifecycleScope.launch { loader(this) }
        lifecycleScope.launch {
            // collectLatest cancels the previous block when a new state arrives, so the eight
            // collectors follow only the current state. coroutineScope keeps the block alive until
            // they all finish or are cancelled.
            viewModel.summaryFlow().collectLatest { state ->
                coroutineScope {
                    launch { AnimationCollector(state, animationView).collect() }
                    launch { ButtonCollector(state, this@SummaryActivity, primaryButton).collect() }
                    launch { ProgressCollector(state, progressBar).collect() }
                    launch {
                        ServiceStatusCollector(state, findViewById(R.id.summary_service_status),
                            findViewById(R.id.summary_service_status_text), this@SummaryActivity).collect()
                    }
                    launch { StateCollector(state, this@SummaryActivity).collect() }
                    launch { TextCollector(state, findViewById(R.id.summary_text)).collect() }
                    launch { TitleCollector(state, findViewById(R.id.summary_top_title), fileNameView).collect() }
                    launch { VisibilityCollector(state, findViewById(R.id.summary_done), this@SummaryActivity).collect() }
                }
            }
        }
        // drop(1) skips the value the StateFlow replays when collection starts, so only a later
        // target change, such as one from onNewIntent, reaches RecreateOnTargetChange.
        lifecycleScope.launch { viewModel.target.drop(1).collect(RecreateOnTargetChange(this@SummaryActivity)) }

        // Asks the service for a summary again with the page's file and current model. A null
        // reply shows the busy toast and closes the page.
        primaryButton.setOnClickListener { withService { show(it.summarize(viewModel.filePath(), modelPreference(), false)) } }
        findViewById<View>(R.id.summary_secondary_button).setOnClickListener { finish() }
        findViewById<View>(R.id.summary_cancel_button).setOnClickListener { cancel() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val path = intent.getStringExtra(EXTRA_FILE_PATH) ?: intent.data?.path
        // A cancel for this file cancels in place. An intent for another file replaces the stored
        // intent and the target, and the drop(1) collector in onCreate picks that up. A non-cancel
        // intent for the same file changes nothing.
        if (intent.action == ACTION_CANCEL && path == viewModel.filePath()) {
            cancel()
        } else if (path != viewModel.filePath()) {
            setIntent(intent)
            viewModel.target.value = path to intent.getStringExtra(EXTRA_MODEL_PREFERENCE)
        }
    }

    override fun onResume() {
        super.onResume()
        // When the current intent is a cancel, the flag is raised at once and the page closes only
        // after the service has been told.
        if (intent.action == ACTION_CANCEL) {
            // With no summary yet, the flag step is skipped.
            viewModel.summary.value?.cancelRequested?.value = true
            withService {
                it.cancelSummarize(viewModel.filePath())
                finish()
            }
        } else {
            // Runs on every resume, including the return from the consent page, so the checks are
            // made again.
            proceed()
        }
    }

    override fun onDestroy() {
        // Ends this page's binding, while a started service keeps running.
        unbind()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)

    /** The model chosen for this page, else the one saved, else none yet (always ask). */
    private fun modelPreference(): TextExtractService.ModelPreference {
        // A page opened by start has no model in its target, so the saved value is parsed; with
        // neither, default() is used.
        val value = viewModel.target.value.second
            ?: PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_MODEL_PREFERENCE, null)
        return value?.let { TextExtractService.ModelPreference.fromValue(it) } ?: TextExtractService.ModelPreference.default()
    }

    /** Takes the next step towards the summary, once per resume while none is shown. */
    private fun proceed() {
        // Returns at once when a summary is shown or a check is still running, so repeated resumes
        // and the model result don't run the checks twice.
        if (viewModel.summary.value != null || proceeding?.isActive == true) {
            return
        }
        proceeding = lifecycleScope.launch {
            val path = viewModel.filePath()
            // A missing file shows the not-found dialog, whose button finishes the page.
            if (!FileExistsCheck(this@SummaryActivity)(this)) {
                show(FileNotFoundDialogProvider(), TAG_FILE_NOT_FOUND)
                return@launch
            }
            // A stored summary skips the consent and model checks and appears as DONE, with its
            // file read off the main thread.
            val stored = SessionStore.getSummaryFile(path)?.let { File(it) }
            if (stored != null && stored.exists()) {
                viewModel.summary.value = SummaryState(path, modelPreference()).apply {
                    textFlow.value = withContext(Dispatchers.IO) { stored.readText() }
                    status = SummaryState.Status.DONE
                }
                return@launch
            }
            if (!AiSummaryPersonalPrivacyChecker(this@SummaryActivity).agreementState.value) {
                // The first pass opens the consent page. If the user comes back without agreeing,
                // onResume runs proceed again and this branch finishes the page.
                if (consentAsked) {
                    finish()
                } else {
                    consentAsked = true
                    startActivity(Intent(this@SummaryActivity, AiSummaryPersonalPrivacyActivity::class.java))
                }
                return@launch
            }
            // With ALWAYS_ASK the model dialog is shown only once, because the tag check stops
            // duplicates on later resumes. Its result calls proceed again.
            if (modelPreference() == TextExtractService.ModelPreference.ALWAYS_ASK) {
                if (supportFragmentManager.findFragmentByTag(TAG_MODEL) == null) {
                    SummaryFragmentProvider().show(supportFragmentManager, TAG_MODEL)
                }
                return@launch
            }
            withService { show(it.summarize(path, modelPreference(), false)) }
        }
    }

    private fun show(state: SummaryState?) {
        // A null state closes the page with the busy toast instead of leaving it empty.
        if (state == null) {
            Toast.makeText(this, R.string.summary_busy, Toast.LENGTH_SHORT).show()
            finish()
        } else {
            viewModel.summary.value = state
        }
    }

    private fun cancel() {
        // The flag is raised before the service is reached, so it is set even while the binding is
        // still pending.
        viewModel.summary.value?.cancelRequested?.value = true
        withService { it.cancelSummarize(viewModel.filePath()) }
    }

    /** Runs the action on the text extract service, started and bound first if it is not yet. */
    private fun withService(action: (TextExtractService) -> Unit) {
        // A connected service runs the action at once and returns.
        service?.let { return action(it) }
        // Otherwise the action waits in onService, and bound stops a second bindService while one
        // is pending. A failed bind leaves bound false, so the next call tries again.
        onService = action
        if (!bound) {
            val intent = Intent(this, TextExtractService::class.java)
            // Starting the service before binding keeps it alive after this page unbinds, so a
            // summary can go on once the page is gone.
            startService(intent)
            bound = bindService(intent, connection, BIND_AUTO_CREATE)
        }
    }

    private fun unbind() {
        if (bound) {
            // unbindService throws for a connection that is not bound, so clearing the flag first
            // lets setRunning and onDestroy both call this safely.
            bound = false
            service = null
            unbindService(connection)
        }
    }

    private fun show(dialog: DialogFragment, tag: String) {
        // A dialog already showing under this tag, such as one restored after a recreate, is not
        // shown a second time.
        if (supportFragmentManager.findFragmentByTag(tag) == null) {
            dialog.show(supportFragmentManager, tag)
        }
    }
}
