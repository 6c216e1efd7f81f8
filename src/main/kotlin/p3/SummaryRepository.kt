package p3

import android.content.Context
import android.util.Log
import com.teltario.filemanager.activity.FileManagerApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import o3.SessionStore
import summary.SummaryState
import java.io.File

/**
 * The summaries of the text extract service by file, the model's session and token that they are
 * made under, and what the model's calls back do to them. A finished summary is written to a file
 * of the app and stored for its file in the summary database.
 */
class SummaryRepository {
    companion object {
        private const val TAG = "SummaryRepository"
        /** The model's error codes. */
        const val ERROR_NETWORK = 1
        const val ERROR_QUOTA_EXCEEDED = 2
    }

    private val states = LinkedHashMap<String, SummaryState>()

    var sessionId: Long = 0L
        private set
    var token: String? = null
        private set

    /** The state of the file, unless its summary stopped on an error and may be made again. */
    @Synchronized
    fun get(filePath: String?): SummaryState? = states[filePath]?.takeUnless {
        it.isError() || it.status == SummaryState.Status.FAILED || it.status == SummaryState.Status.CANCELLED
    }

    @Synchronized
    fun put(filePath: String, state: SummaryState) {
        state.sessionId = sessionId
        states[filePath] = state
    }

    /** The model acquired for this client: states still waiting for it take its session. */
    @Synchronized
    fun setSession(sessionId: Long, token: String?) {
        states.values.filter { it.sessionId == 0L }.forEach { it.sessionId = sessionId }
        this.sessionId = sessionId
        this.token = token
    }

    @Synchronized
    private fun bySession(sessionId: Long): SummaryState? = states.values.lastOrNull { it.sessionId == sessionId }

    @Synchronized
    fun markResumed(oldSessionId: Long, sessionId: Long) {
        bySession(oldSessionId)?.sessionId = sessionId
    }

    fun updateProgress(sessionId: Long, token: String?, estimatedDuration: Long, estimatedRounds: Int, currentRound: Int): Boolean {
        val state = bySession(sessionId)
        if (state == null || token != this.token) {
            return false
        }
        state.progressFlow.value = estimatedRounds to currentRound
        state.status = SummaryState.Status.SEGMENT_PROCESSING
        return true
    }

    fun updateSegment(sessionId: Long, response: String?) {
        val state = bySession(sessionId) ?: return
        if (!response.isNullOrEmpty()) {
            state.textFlow.value = if (state.textFlow.value.isEmpty()) response else state.textFlow.value + "\n" + response
        }
    }

    /** Writes the summary to the app's summary folder and stores it for the file. */
    suspend fun saveResult(sessionId: Long, content: String?) {
        val state = bySession(sessionId) ?: return
        val text = content.orEmpty()
        val context = FileManagerApplication.getAppContext()
        val file = withContext(Dispatchers.IO) {
            val folder = File(context.filesDir, "summary").apply { mkdirs() }
            File(folder, "${File(state.filePath).name}-${state.filePath.hashCode().toUInt()}.txt").apply { writeText(text) }
        }
        SessionStore.finish(state.filePath, file.absolutePath)
        state.textFlow.value = text
        state.status = SummaryState.Status.DONE
    }

    fun onError(context: Context, sessionId: Long, errorCode: Int) {
        val state = bySession(sessionId) ?: return
        Log.w(TAG, "summary of ${state.filePath} failed: $errorCode")
        state.setError(
            when (errorCode) {
                ERROR_NETWORK -> SummaryState.Status.NETWORK_ERROR
                ERROR_QUOTA_EXCEEDED -> SummaryState.Status.QUOTA_EXCEEDED
                else -> SummaryState.Status.CHAT_BOT_ERROR
            }
        )
    }

    /** The model went away while the file was being summarised: its summary pauses. */
    fun onServiceDisconnected(context: Context, fileName: String?) {
        val state = get(fileName) ?: return
        if (state.status == SummaryState.Status.PROCESSING || state.status == SummaryState.Status.SEGMENT_PROCESSING) {
            state.setError(SummaryState.Status.CHAT_BOT_DISCONNECTED)
        }
    }

    fun handleCancelled(sessionId: Long): Boolean {
        val state = bySession(sessionId) ?: return false
        if (state.status == SummaryState.Status.DONE || state.status == SummaryState.Status.CANCELLED) {
            return false
        }
        state.cancelFlow.value = sessionId to state.filePath
        state.status = SummaryState.Status.CANCELLED
        return true
    }
}
