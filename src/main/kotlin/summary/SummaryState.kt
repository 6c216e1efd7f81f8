/*
 * Holds one file's summary as state flows that the summary page observes. Writers change it
 * through the status setter and the two setError overloads. Every derived flow (running, titles,
 * captions, texts, buttons, uiState) is mapped from statusFlow, some combined with errorFlow or
 * cancelRequested, so setting the status is the one step that updates them all. extractText reads
 * the file's text off the main thread.
 */
package summary

import android.content.Context
import com.teltario.filemanager.R
import com.teltario.filemanager.service.TextExtractService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * The summary of one file while the model makes it and after: its status, progress, the text so
 * far, and what the summary page shows for them.
 */
class SummaryState(val filePath: String, val modelPreference: TextExtractService.ModelPreference) {

    /**
     * PROCESSING and SEGMENT_PROCESSING are the only running statuses, the last four are the only
     * ones isError accepts, and FAILED is set only by setError with a FailureReason.
     */
    enum class Status {
        INIT, PROCESSING, SEGMENT_PROCESSING, DONE, CANCELLED, FAILED,
        CHAT_BOT_DISCONNECTED, CHAT_BOT_ERROR, NETWORK_ERROR, QUOTA_EXCEEDED
    }

    enum class FailureReason(val messageResId: Int) {
        UNSUPPORTED_FILE(R.string.summary_unsupported_file),
        TEXT_TOO_LONG(R.string.summary_text_too_long)
    }

    /**
     * These names must match the last four Status constants, because setError(Status) finds the
     * type with valueOf on the status name.
     */
    enum class ErrorType { CHAT_BOT_DISCONNECTED, CHAT_BOT_ERROR, NETWORK_ERROR, QUOTA_EXCEEDED }

    /**
     * Visible carries a string resource id for the page to show and Hidden carries nothing; the
     * caption and text states below have the same shape.
     */
    sealed class TitleState {
        class Visible(private val titleResId: Int) : TitleState() {
            fun getTitleResId() = titleResId
        }
        object Hidden : TitleState()
    }

    sealed class CaptionState {
        class Visible(private val captionResId: Int) : CaptionState() {
            fun getCaptionResId() = captionResId
        }
        object Hidden : CaptionState()
    }

    sealed class TextState {
        class Visible(private val textResId: Int) : TextState() {
            fun getTextResId() = textResId
        }
        object Hidden : TextState()
    }

    sealed class State {
        object Running : State()
        object Cancelling : State()
        object Finished : State()
    }

    /** The model's session that makes this summary. */
    var sessionId: Long = 0L
    var startedAt: Long = 0L

    /**
     * Pairing the status with the file path ties each emission to its file; a StateFlow drops a
     * value equal to its current one, so setting the same status twice emits once.
     */
    val statusFlow = MutableStateFlow<Pair<Status, String?>>(Status.INIT to filePath)
    val processingFlow = MutableStateFlow(false)
    val segmentProcessingFlow = MutableStateFlow(false)
    /** (rounds, current round) of the model's work. */
    val progressFlow = MutableStateFlow(0 to 0)
    /** (session, file) once the model has cancelled the work. */
    val cancelFlow = MutableStateFlow<Pair<Long, String>?>(null)
    /** Why the file could not be summarised. */
    val stateFlow = MutableStateFlow<Pair<FailureReason, Any>?>(null)
    /**
     * Null until setError(Status) runs and never reset in this class, so the last error outlives a
     * later status change; buttonErrorFlow drops the initial null.
     */
    private val errorFlow = MutableStateFlow<Pair<ErrorType, Any>?>(null)
    val buttonErrorFlow: Flow<Pair<ErrorType, Any>> = errorFlow.filterNotNull()
    /** The summary: the segments while they come, then the model's result. */
    val textFlow = MutableStateFlow("")
    val titleFlow: Flow<String> = MutableStateFlow(getFileName())
    val cancelRequested = MutableStateFlow(false)

    /**
     * The two boolean flows are set before statusFlow, so a collector reacting to the new status
     * already reads matching values from them.
     */
    var status: Status
        get() = statusFlow.value.first
        set(value) {
            processingFlow.value = value == Status.PROCESSING
            segmentProcessingFlow.value = value == Status.SEGMENT_PROCESSING
            statusFlow.value = value to filePath
        }

    val running: Flow<Boolean> = statusFlow.map { it.first == Status.PROCESSING || it.first == Status.SEGMENT_PROCESSING }
    val progressing: Flow<Boolean> = statusFlow.map { it.first == Status.SEGMENT_PROCESSING }
    val cancelled: Flow<Boolean> = statusFlow.map { it.first == Status.CANCELLED }
    /**
     * These five flows are all the running flow: true exactly while the status is PROCESSING or
     * SEGMENT_PROCESSING.
     */
    val animationFlow: Flow<Boolean> = running
    val animationVisible: Flow<Boolean> = running
    val statusBarVisibility: Flow<Boolean> = running
    val serviceStatusFlow: Flow<Boolean> = running
    val showCancelButton: Flow<Boolean> = running
    /**
     * The status check is needed because errorFlow keeps its last error: once a resumed summary is
     * back in PROCESSING, isError() is false and the button hides.
     */
    val showPrimaryButton: Flow<Boolean> = errorFlow.combine(statusFlow) { error, _ -> error != null && isError() }
    val showScroll: Flow<Boolean> = textFlow.map { it.isNotEmpty() }
    val visibilityFlow: Flow<Boolean> = statusFlow.map { it.first == Status.DONE }
    val serviceStatus: Flow<Int> = statusFlow.map {
        if (it.first == Status.CHAT_BOT_DISCONNECTED) R.string.summary_paused_reason else 0
    }
    /**
     * Checked in order: DONE, then the two running statuses, then the four errors; INIT, FAILED
     * and CANCELLED give Hidden.
     */
    val titleState: Flow<TitleState> = statusFlow.map {
        when {
            it.first == Status.DONE -> TitleState.Visible(R.string.summary_generated)
            it.first == Status.PROCESSING || it.first == Status.SEGMENT_PROCESSING -> TitleState.Visible(R.string.summary_generating)
            isError() -> TitleState.Visible(R.string.summary_paused_title)
            else -> TitleState.Hidden
        }
    }
    val captionState: Flow<CaptionState> = statusFlow.map {
        if (it.first == Status.NETWORK_ERROR) CaptionState.Visible(R.string.network_error) else CaptionState.Hidden
    }
    val textState: Flow<TextState> = statusFlow.map {
        when (it.first) {
            Status.NETWORK_ERROR -> TextState.Visible(R.string.summary_determine_regenerate)
            Status.CHAT_BOT_ERROR, Status.CHAT_BOT_DISCONNECTED -> TextState.Visible(R.string.summary_paused_reason)
            else -> TextState.Hidden
        }
    }
    /**
     * Cancelling applies only while running: SEGMENT_PROCESSING with cancelRequested true yields
     * Cancelling, while DONE with cancelRequested true still yields Finished.
     */
    val uiState: Flow<State> = statusFlow.combine(cancelRequested) { status, cancelling ->
        when {
            status.first == Status.PROCESSING || status.first == Status.SEGMENT_PROCESSING ->
                if (cancelling) State.Cancelling else State.Running
            else -> State.Finished
        }
    }

    fun getFileName(): String = FilenameUtils.getName(filePath)

    fun isError() = status == Status.CHAT_BOT_DISCONNECTED || status == Status.CHAT_BOT_ERROR ||
            status == Status.NETWORK_ERROR || status == Status.QUOTA_EXCEEDED

    /**
     * The reason reaches stateFlow before the status changes, so observers of FAILED find it
     * already set.
     */
    fun setError(reason: FailureReason) {
        stateFlow.value = reason to filePath
        status = Status.FAILED
    }

    /** A paused or failed summary: the model's error, which the page offers to resume or regenerate. */
    fun setError(status: Status) {
        // The status is set first so that when errorFlow emits, the combine behind
        // showPrimaryButton already reads isError() as true.
        this.status = status
        // Any status other than the four error ones throws IllegalArgumentException here, since
        // only those names exist in ErrorType.
        errorFlow.value = ErrorType.valueOf(status.name) to filePath
    }

    /** The file's text, read as UTF-8; a file that is not text is refused. */
    suspend fun extractText(context: Context): String = withContext(Dispatchers.IO) {
        // Reads the whole file into memory; a missing or unreadable file fails here with an
        // IOException.
        val bytes = File(filePath).readBytes()
        try {
            // REPORT makes the decoder throw on malformed or unmappable input instead of replacing
            // it, so bytes that are not valid UTF-8 reject the file; decoded text holding a NUL
            // character is refused as binary, and an empty file gives an empty string.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes)).toString()
                .also { if (it.contains('\u0000')) throw UnsupportedEncodingException("binary file") }
        } catch (e: CharacterCodingException) {
            // Both refusals surface as UnsupportedEncodingException, so callers catch one type for
            // non-text files.
            throw UnsupportedEncodingException("not UTF-8 text: ${e.message}")
        }
    }
}
