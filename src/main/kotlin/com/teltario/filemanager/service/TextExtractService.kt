/*
 * Runs AI summarization of one file at a time as a bound lifecycle service. A caller binds through
 * LocalBinder and calls summarize. That call records a SummaryState in summaryRepository and
 * publishes it through summaryState; then, in lifecycleScope, it binds the remote IChatBotService,
 * gets a session id and token through ChatBotCallback, and either resumes a stored session or
 * extracts the file's text and submits it. Remote progress, segment, result, cancel and error
 * callbacks go into summaryRepository, and collectors started in onCreate turn each status of the
 * current state into foreground, done or error notifications. Those collectors also stop the
 * service once the work ends.
 */
package com.teltario.filemanager.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.os.TransactionTooLargeException
import android.os.UserHandle
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope

import b3.Reporter

import com.teltario.filemanager.R
import com.teltario.filemanager.activity.SummaryActivity

import j2.IChatBotCallback
import j2.IChatBotService

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import o3.SessionStore

import org.apache.commons.io.FilenameUtils

import summary.SummaryState

import p3.SummaryRepository

import u3.IntentUtils
import u3.NotificationHelper
import u3.TimeUtils

import java.io.UnsupportedEncodingException

class TextExtractService : LifecycleService() {

    /**
     * onBind returns this, so a client in the same process gets the service instance itself and
     * calls summarize or cancelSummarize on it directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): TextExtractService {
            return this@TextExtractService
        }
    }

    enum class ServiceState {
        READY,
        BUSY,
        PAUSED,
        NEED_USER_AGREEMENT,
        NO_MODEL,
        ASK_MODEL_PREFERENCE,
        ASK_MODEL_PREFERENCE_NO_NETWORK,
        ASK_MODEL_PREFERENCE_POINT_NOT_ENOUGH,
        ASK_MODEL_PREFERENCE_USER_CANCELLED,
        ONLINE_MODEL_NO_NETWORK,
        ONLINE_MODEL_POINT_NOT_ENOUGH,
        NEED_USER_PERSONAL_PRIVACY_AGREEMENT
    }

    /**
     * Each constant carries the string that is put into SummaryActivity intents under
     * "model_preference"; fromValue maps such a string back to its constant.
     */
    enum class ModelPreference(val value: String) {
        OFFLINE("offline"),
        ONLINE("online"),
        ALWAYS_ASK("always_ask");

        companion object {
            private val DEFAULT_PREFERENCE = ALWAYS_ASK
            fun default() = DEFAULT_PREFERENCE
            /**
             * Linear search over the constants. An unknown string, for example "cloud", is logged
             * and falls back to ALWAYS_ASK instead of throwing, and summarize then refuses to
             * start until another preference is given.
             */
            fun fromValue(value: String): ModelPreference {
                val target = ModelPreference.values().find {
                    it.value == value
                }

                if (target == null) {
                    Log.w(TAG, "cannot get model preference by value: $value")
                    return default()
                }
                return target
            }
        }
    }

    /**
     * Stub handed to the remote service by acquireModelBySession. continuation is the coroutine
     * suspended there and is resumed only from onGetModel; the other callbacks forward to the
     * owning service's summaryRepository or only log.
     */
    class ChatBotCallback(
        private val continuation: kotlin.coroutines.Continuation<Pair<Long, String?>>,
        private val service: TextExtractService
    ) : IChatBotCallback.Stub() {
        /**
         * Resuming here returns sessionId and token to acquireModelBySession, and summarize stores
         * them with setSession before any text is resumed or submitted.
         */
        override fun onGetModel(sessionId: Long, token: String?) {
            Log.d(TAG, "onGetModel: sessionId = $sessionId, token = $token")
            continuation.resume(Pair(sessionId, token))
        }

        override fun onGenerate(sessionId: Long, token: String?, response: String?) {
            Log.d(TAG, "onGenerate(): sessionId = $sessionId, token = $token, response = $response")
        }

        override fun onInjectMeta(sessionId: Long, token: String?, response: String?) {
            Log.d(TAG, "onInjectMeta(): sessionId = $sessionId, token = $token, response = $response")
        }

        /**
         * The Boolean from updateProgress decides whether the foreground notification changes:
         * estimatedRounds becomes the bar maximum and currentRound the position. On false the
         * update is only logged, and the notification keeps its earlier progress.
         */
        override fun onSummarizeProgressUpdate(
            sessionId: Long,
            token: String?,
            estimatedDuration: Long,
            estimatedRounds: Int,
            currentRound: Int
        ) {
            Log.d(
                TAG, "onSummarizeProgressUpdate: sessionId = $sessionId, " +
                        "token = $token, estimatedDuration = $estimatedDuration, " +
                        "estimatedRounds = $estimatedRounds, currentRound = $currentRound"
            )
            val ret = service.summaryRepository.updateProgress(sessionId, token, estimatedDuration, estimatedRounds, currentRound)
            if (ret) {
                service.updateProgressNotification(estimatedDuration, estimatedRounds, currentRound)
            } else {
                Log.v(TAG, "unhandled updateSummaryProgress")
            }
        }

        /**
         * The repository gets the segment text keyed by sessionId alone; token and currentRound
         * are only logged.
         */
        override fun onSegmentSummarizeUpdate(
            sessionId: Long,
            token: String?,
            currentRound: Int,
            response: String?
        ) {
            Log.d(
                TAG, "onSegmentSummarizeUpdate: $sessionId, " +
                        "token = $token, currentRound = $currentRound"
            )
            service.summaryRepository.updateSegment(sessionId, response)
        }

        /**
         * saveResult runs in a coroutine on the service's lifecycleScope, which is cancelled when
         * the service is destroyed, so a result arriving after that is not saved by this block.
         */
        override fun onSummarizeResult(sessionId: Long, token: String?, content: String?) {
            Log.d(TAG, "onSummarizeResult: sessionId = $sessionId, token = $token")

            service.lifecycleScope.launch {
                service.summaryRepository.saveResult(sessionId, content)
            }
        }

        override fun onTranslatedResult(
            sessionId: Long,
            token: String?,
            sourceLang: String?,
            destLang: String?,
            content: String?
        ) {
            Log.d(
                TAG, "onTranslatedResult: $sessionId, token = $token, " +
                        "srcLang = $sourceLang, destLang = $destLang"
            )
        }

        override fun onSessionStateUpdate(sessionId: Long, token: String?, state: Int) {
            Log.d(TAG, "onSessionStateUpdate: $sessionId, token = $token, state = $state")
        }

        override fun onReleaseModel(sessionId: Long, token: String?) {
            Log.d(TAG, "onReleaseModel: sessionId = $sessionId, token = $token")
        }

        /**
         * Ends in the same summaryRepository.handleCancelled as the local fallback in
         * cancelSummarize.
         */
        override fun onCancel(sessionId: Long, token: String?) {
            Log.d(TAG, "onCancel: sessionId = $sessionId, token = $token")
            service.handleCancelled(sessionId)
        }

        /**
         * The raw error code and the service as context go to summaryRepository.onError, which
         * decides what the code means for the state.
         */
        override fun onError(sessionId: Long, token: String?, errorCode: Int) {
            Log.d(TAG, "onError: sessionId = $sessionId, token = $token, errCode = $errorCode")
            service.summaryRepository.onError(service, sessionId, errorCode)
        }
    }

    companion object {
        private const val TAG = "TextExtractService"
        /**
         * Channel used for the per-file done and error notifications.
         */
        private const val CHANNEL_ID = "default_notification_channel_id"
        private const val NOTIFICATION_ID = 1200
        /**
         * Used with the file path as tag, so each file keeps its own result notification apart
         * from the ongoing NOTIFICATION_ID one, and summarize can clear that file's old result
         * before starting again.
         */
        private const val RESULT_NOTIFICATION_ID = 1201
    }

    private val binder = LocalBinder()
    /**
     * Non-null once a bind has been requested; isConnected checks only this, not whether
     * onServiceConnected has fired yet.
     */
    private var connection: ServiceConnection? = null
    private var bound: Boolean = false
    /**
     * Set from bindChatBotService inside summarize and cleared by unbindChatBotService. Every
     * remote call goes through ?., so a null proxy makes the call yield null instead of throwing.
     */
    private var chatBotService: IChatBotService? = null
    /**
     * Holds the state currently driven by the service; onCreate follows the statusFlow and
     * cancelFlow of each value it takes.
     */
    private val summaryState = MutableStateFlow<SummaryState?>(null)
    /**
     * Emits only when summaryState gets a new value, taking that state's status at that moment; a
     * null state maps to (INIT, null). Later status changes of the same state do not produce a new
     * emission here.
     */
    val stateFlow: Flow<Pair<SummaryState.Status, String?>> = summaryState.map {
        it?.statusFlow?.value ?: Pair<SummaryState.Status, String?>(SummaryState.Status.INIT, null)
    }
    /**
     * Keyed by file path, and also holds the sessionId and token of the current model session.
     */
    private val summaryRepository = SummaryRepository()

    /**
     * Built lazily on the INIT status and reused for the generating and progress updates; every
     * change and build happens while synchronized on the builder, because callbacks and status
     * collectors both touch it.
     */
    private var foregroundBuilder: NotificationCompat.Builder? = null

    /**
     * Only the first INIT creates the builder; later ones keep it, and showGeneratingNotification
     * resets its actions.
     */
    private fun initNotificationBuilder() {
        if (foregroundBuilder == null) {
            foregroundBuilder = NotificationHelper.create(
                context = this,
                notificationManager = (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            )
        }
    }

    private fun isConnected() = connection != null

    /**
     * Suspends until ChatBotCallback.onGetModel resumes it with (sessionId, token). The session
     * key joins the package name and the user handle of this process's uid, so every request from
     * this app under the same user sends the same key.
     */
    private suspend fun acquireModelBySession(service: IChatBotService?, modelPreference: ModelPreference): Pair<Long, String?> =
        suspendCoroutine { continuation ->
            val startTime = System.currentTimeMillis()
            val userHandle = UserHandle.getUserHandleForUid(Process.myUid())
            val sessionKey = "${packageName}_${userHandle}"
            Log.v(TAG, "get model by: $sessionKey, modelPreference: $modelPreference")
            service?.acquireModel(startTime, sessionKey, modelName(modelPreference), ChatBotCallback(continuation, this@TextExtractService))
        }

    /**
     * Only ONLINE selects the online model name; OFFLINE and ALWAYS_ASK both get the local one.
     */
    private fun modelName(pref: ModelPreference): String {
        return if (pref == ModelPreference.ONLINE) {
            "online-GPT"
        } else {
            "local-LLAMA"
        }
    }

    /**
     * Uses the session and token last stored by setSession. A RemoteException is only printed, so
     * onDestroy still goes on to unbind afterwards.
     */
    private fun releaseChatBotModel() {
        Log.v(TAG, "releaseChatBotModel: sessionId = ${summaryRepository.sessionId}, token = ${summaryRepository.token}")
        try {
            chatBotService?.release(summaryRepository.sessionId, summaryRepository.token)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /**
     * STOP_FOREGROUND_REMOVE takes down only the NOTIFICATION_ID notification; result
     * notifications posted under RESULT_NOTIFICATION_ID stay. stopSelf ends the service only once
     * no client is still bound.
     */
    private fun requestStopService() {
        Log.v(TAG, "requestStopService")
        stopSelf()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Suspends until onServiceConnected delivers the proxy, or resumes with null at once when the
     * bind request is refused. resumed stops a later onServiceConnected on the same connection
     * from resuming the continuation a second time.
     */
    private suspend fun bindChatBotService(): IChatBotService? = suspendCoroutine { continuation ->
        connection = object : ServiceConnection {
            private var resumed = false
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Log.v(TAG, "onServiceConnected: $name")
                bound = true
                if (!resumed) {
                    continuation.resume(IChatBotService.Stub.asInterface(service))
                    resumed = true
                }
            }

            // Losing the remote process drops the binding. The repository is then told, with the
            // file name taken from the current state's status pair.
            override fun onServiceDisconnected(name: ComponentName?) {
                Log.v(TAG, "onServiceDisconnected: $name")
                unbindChatBotService()

                val fileName = summaryState.value?.statusFlow?.value?.second
                summaryRepository.onServiceDisconnected(this@TextExtractService, fileName)
            }
        }
        // A refused request still leaves connection set, so it is unbound and cleared before
        // resuming with null; summarize then reports the disconnect for the file.
        val intent = IntentUtils.createChatBotIntent()
        val requested = bindServiceAsUser(intent, connection as ServiceConnection, BIND_AUTO_CREATE, UserHandle.getUserHandleForUid(0))
        if (!requested) {
            Log.w(TAG, "bind chat bot service failed")
            unbindChatBotService()
            continuation.resume(null)
        }
    }

    /**
     * Resets all binding state so the next summarize binds again through isConnected.
     * connection?.let skips unbindService when no connection is held.
     */
    private fun unbindChatBotService() {
        Log.v(TAG, "unbindChatBotService")
        bound = false
        connection?.let { unbindService(it) }
        connection = null
        chatBotService = null
    }

    /**
     * estimatedDuration is multiplied by 1000 before TimeUtils.format; for example 90 becomes
     * 90000. Nothing is posted before INIT has created the builder.
     */
    private fun updateProgressNotification(estimatedDuration: Long, max: Int, current: Int) {
        foregroundBuilder?.run { synchronized(this) {
            val estimateTime = getString(R.string.summary_estimate_time, TimeUtils.format(estimatedDuration * 1000))
            setSubText(estimateTime)
            setProgress(max, current, false)
            val notificationManager = NotificationManagerCompat.from(this@TextExtractService)
            notificationManager.notify(NOTIFICATION_ID, build())
        } }
    }

    /**
     * Only prepares the builder; the status collector in onCreate calls startForeground right
     * after this with the built notification.
     */
    private fun showGeneratingNotification(filePath: String?, modelPreference: ModelPreference) {
        foregroundBuilder?.run { synchronized(this) {
            setSmallIcon(R.drawable.ic_ai_summary)
            setContentTitle(getString(R.string.summary_generating))
            setContentText(FilenameUtils.getName(filePath))
            setNumber(1)

            val openSummaryPI = createOpenSummaryPendingIntent(filePath, null, modelPreference)
            val cancelPI = createCancelPendingIntent(filePath, modelPreference)
            setContentIntent(openSummaryPI)
            // the builder is reused, so drop the previously added cancel action
            clearActions()
            addAction(
                R.drawable.ic_ai_summary,
                getString(android.R.string.cancel),
                cancelPI
            )
        } }
    }

    /**
     * Besides path, status name and preference, the current (max, current) progress is added when
     * the repository still holds a state for the path, so the opened page can show it.
     */
    private fun createOpenSummaryIntent(
        filePath: String?,
        status: SummaryState.Status?,
        modelPreference: ModelPreference
    ): Intent {
        val intent = Intent(this, SummaryActivity::class.java).apply {
            action = "filemanager.intent.action.open.summary.page"
            data = Uri.parse(filePath)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("file_path", filePath)
            putExtra("state", status?.name)
            putExtra("model_preference", modelPreference.value)
        }

        val summaryState = summaryRepository.get(filePath)
        if (summaryState != null) {
            intent.putExtra("progress_max", summaryState.progressFlow.value.first)
            intent.putExtra("progress_current", summaryState.progressFlow.value.second)
        }
        return intent
    }

    /**
     * Both pending intents use request code 0 with FLAG_UPDATE_CURRENT. PendingIntent matching
     * ignores extras but compares action and data, so the open and cancel intents for one file
     * stay separate, while a new open intent for the same file replaces the extras of the earlier
     * one.
     */
    private fun createOpenSummaryPendingIntent(
        filePath: String?,
        status: SummaryState.Status?,
        modelPreference: ModelPreference
    ): PendingIntent {
        val intent = createOpenSummaryIntent(filePath, status, modelPreference)
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun createCancelIntent(filePath: String?, modelPreference: ModelPreference): Intent {
        return Intent(
            Intent(this, SummaryActivity::class.java).apply {
                action = "filemanager.intent.action.cancel.summary"
                data = Uri.parse(filePath)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("file_path", filePath)
                putExtra("model_preference", modelPreference.value)
            }
        )
    }

    private fun createCancelPendingIntent(filePath: String?, modelPreference: ModelPreference): PendingIntent {
        val intent = createCancelIntent(filePath, modelPreference)
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Text extraction that throws SecurityException or UnsupportedEncodingException marks the
     * current summaryState as UNSUPPORTED_FILE and returns before anything is submitted; other
     * exceptions are not caught here.
     */
    private suspend fun extractTextAndSummarize(
        filePath: String,
        state: SummaryState
    ) {
        Log.v(TAG, "startExtractWork")
        val text = try {
                state.extractText(this)
            } catch (e: SecurityException) {
                Log.w(TAG, "extract text failed, exception: ${e.message}")
                summaryState.value?.setError(SummaryState.FailureReason.UNSUPPORTED_FILE)
                return
            } catch (e: UnsupportedEncodingException) {
                Log.w(TAG, "extract text failed, exception: ${e.message}")
                summaryState.value?.setError(SummaryState.FailureReason.UNSUPPORTED_FILE)
                return
            }

        Log.v(TAG, "startSummaryWork")
        // Records the file path with this state's session id in SessionStore, the store that
        // resumeSummarization reads by path.
        SessionStore.startSummary(filePath, state.sessionId)
        // TransactionTooLargeException is a subclass of RemoteException, so it must be caught
        // first: an oversized binder payload maps to TEXT_TOO_LONG, and any other remote failure
        // is treated as a disconnect.
        try {
            chatBotService?.submitText(state.sessionId, summaryRepository.token, text, 0, null, "Low")
        } catch (e: TransactionTooLargeException) {
            e.printStackTrace()
            state.setError(SummaryState.FailureReason.TEXT_TOO_LONG)
        } catch (e: RemoteException) {
            e.printStackTrace()
            summaryRepository.onServiceDisconnected(this, filePath)
        }
    }

    /**
     * Returns true only when SessionStore holds a session id for the path, the remote reports it
     * resumable and resumeSession succeeds; on success markResumed moves the repository from the
     * new state's session id to the stored one. A null proxy, a RemoteException or a false answer
     * gives false, and summarize then extracts and submits afresh.
     */
    private suspend fun resumeSummarization(filePath: String, state: SummaryState): Boolean {
        val sessionId = SessionStore.getSessionId(filePath)
        if (sessionId == null) {
            return false
        }

        val isSessionResumable = try {
            chatBotService?.isResumable(sessionId, summaryRepository.token)
        } catch (e: RemoteException) {
            e.printStackTrace()
            null
        }

        if (isSessionResumable == true) {
            Log.v(TAG,"try to resume summarization by sessionId = $sessionId")
            val oldSessionId = state.sessionId
            val isResumed = try {
                chatBotService?.resumeSession(sessionId, summaryRepository.token)
            } catch (e: RemoteException) {
                e.printStackTrace()
                null
            }
            if (isResumed == true) {
                Log.v(TAG,"resume summarization successfully")
                summaryRepository.markResumed(oldSessionId, sessionId)
                return true
            } else {
                Log.v(TAG, "cannot resume summarization: service is disconnected = ${chatBotService == null}")
                return false
            }
        } else {
            Log.v(TAG,"cannot resume for previous pending sessionId = $sessionId")
            return false
        }
    }

    /**
     * Returns the repository's existing state for the path without restarting. Returns null when
     * another file is still processing, or, after stopping the service, when the path is null,
     * userConfirm is true or the preference is ALWAYS_ASK. Otherwise it returns the new state at
     * once while the work goes on in lifecycleScope.
     */
    fun summarize(filePath: String?, modelPreference: ModelPreference, userConfirm: Boolean): SummaryState? {
        Log.v(TAG, "doSummarize: $filePath")

        // processing or segment processing
        val isProcessing = {
            summaryState.value?.let {
                it.processingFlow.value || it.segmentProcessingFlow.value
            } ?: false
        }
        val existingState = summaryRepository.get(filePath)

        if (existingState != null) {
            Log.v(TAG, "ignore doSummarize because there has an exist summary result")
            return existingState
        } else if (isProcessing()) {
            val name = summaryState.value?.statusFlow?.value?.second
            Log.w(TAG, "ignore doSummarize because there has another processing file $name")
            return null
        }

        if (filePath == null) {
            Log.v(TAG, "ignore doSummarize: file path is null")
            requestStopService()
            return null
        }

        // Going by the log text, true means confirmation is still pending, so no work starts.
        if (userConfirm) {
            Log.v(TAG, "ignore doSummarize: need user confirm")
            requestStopService()
            return null
        }

        if (modelPreference == ModelPreference.ALWAYS_ASK) {
            Log.v(TAG, "ignore doSummarize: need user select model preference")
            requestStopService()
            return null
        }

        // Clears any earlier done or error notification for this path, which was posted with the
        // path as tag.
        NotificationManagerCompat.from(this).cancel(filePath, RESULT_NOTIFICATION_ID)

        val nextState = SummaryState(filePath, modelPreference)
        Reporter.report(this, filePath, modelPreference)

        // summaryState is set first so the collectors in onCreate start following the new state.
        // delay(1) suspends briefly so they can start before the status moves to PROCESSING.
        lifecycleScope.launch {
            summaryState.value = nextState
            delay(1)
            nextState.status = SummaryState.Status.PROCESSING
            nextState.startedAt = System.currentTimeMillis()
            summaryRepository.put(filePath, nextState)

            // Binding and model acquisition happen only without a connection; while one is held,
            // the session from the first acquire is reused for later files.
            if (!isConnected()) {
                chatBotService = bindChatBotService()
                if (chatBotService == null) {
                    summaryRepository.onServiceDisconnected(this@TextExtractService, filePath)
                    return@launch
                }
                acquireModelBySession(chatBotService, modelPreference).also {
                    summaryRepository.setSession(it.first, it.second)
                }
            }

            val ret = resumeSummarization(filePath, nextState)

            if (!ret) {
                extractTextAndSummarize(filePath, nextState)
            }
        }

        return nextState
    }

    /**
     * Returns false when no state exists for the path. Without a token the cancel is handled
     * locally. Otherwise the remote cancelSession answer is used, and only a null answer (no proxy
     * or a RemoteException) falls back to local handling, so a remote false stays false.
     */
    fun cancelSummarize(filePath: String?): Boolean {
        Log.v(TAG, "cancelSummarize: $filePath")
        var isCancelled = false
        val summaryState = summaryRepository.get(filePath)
        if (summaryState != null) {
            val sessionId = summaryState.sessionId
            if (summaryRepository.token == null) {
                Log.w(TAG, "invoke handleCancelled() manually but token is null")
                isCancelled = handleCancelled(sessionId)
            } else {
                val result = try {
                    chatBotService?.cancelSession(sessionId, summaryRepository.token)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    null
                }
                if (result != null) {
                    isCancelled = result
                } else {
                    Log.w(TAG, "invoke handleCancelled() manually because chat bot service is disconnected")
                    isCancelled = handleCancelled(sessionId)
                }
            }
        }
        return isCancelled
    }

    private fun handleCancelled(sessionId: Long): Boolean {
        return summaryRepository.handleCancelled(sessionId)
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "onBind")
        // LifecycleService needs its onBind called so its lifecycle sees the bind as a start.
        super.onBind(intent)
        return binder
    }

    /**
     * For each value summaryState takes, two child coroutines follow that state's statusFlow and
     * cancelFlow. Children started for an earlier state are not cancelled when a new value
     * arrives; they run until lifecycleScope ends.
     */
    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate")

        lifecycleScope.launch {
            summaryState.collect {
                launch {
                    it?.statusFlow?.collect { statusPair ->
                        Log.v(TAG, "current state changed: $statusPair")
                        val (status, filePath) = statusPair
                        when (status) {
                            SummaryState.Status.INIT -> initNotificationBuilder()
                            // Both processing statuses show the same generating notification and
                            // promote it with startForeground, building it under the builder's
                            // lock.
                            SummaryState.Status.PROCESSING, SummaryState.Status.SEGMENT_PROCESSING -> {
                                showGeneratingNotification(
                                    filePath,
                                    it.modelPreference
                                )
                                startForeground(NOTIFICATION_ID, foregroundBuilder?.let { b -> synchronized(b) { b.build() } })
                            }
                            // On DONE a toast is shown and a per-file result notification is
                            // posted, and then the service stops.
                            SummaryState.Status.DONE -> {
                                Toast.makeText(
                                    this@TextExtractService,
                                    R.string.summary_generated,
                                    Toast.LENGTH_SHORT
                                ).show()
                                postDoneNotification(filePath, it.modelPreference)
                                requestStopService()
                            }
                            SummaryState.Status.CANCELLED -> {
                                filePath?.let { path -> SessionStore.cancel(path) }
                                requestStopService()
                            }

                            // These four failure statuses post an error notification and stop the
                            // service; any other status is ignored.
                            SummaryState.Status.CHAT_BOT_DISCONNECTED,
                            SummaryState.Status.CHAT_BOT_ERROR,
                            SummaryState.Status.NETWORK_ERROR,
                            SummaryState.Status.QUOTA_EXCEEDED -> {
                                postErrorNotification(filePath, status, it.modelPreference)
                                requestStopService()
                            }

                            else -> {}
                        }
                    }
                }
                launch {
                    // A non-null pair carries the file path in second; that path is cancelled in
                    // SessionStore and the service stops.
                    it?.cancelFlow?.collect { filePathPair ->
                        if (filePathPair != null) {
                            SessionStore.cancel(filePathPair.second)
                            requestStopService()
                        }
                    }
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand: startId = $startId")
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY: if the process is killed while the service is started, the system does
        // not recreate it.
        return START_NOT_STICKY
    }

    override fun onRebind(intent: Intent?) {
        Log.i(TAG, "onRebind")
        super.onRebind(intent)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(TAG, "onUnbind")
        return super.onUnbind(intent)
    }

    /**
     * super.onDestroy ends the lifecycle and cancels lifecycleScope before the model is released
     * and the binding dropped.
     */
    override fun onDestroy() {
        Log.i(TAG, "onDestroy: $this")
        super.onDestroy()
        releaseChatBotModel()
        unbindChatBotService()
    }

    /**
     * Tapping opens SummaryActivity with a null status, and auto-cancel dismisses the notification
     * after that tap.
     */
    private fun postDoneNotification(filePath: String?, modelPreference: ModelPreference) {
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
        builder.apply {
            setSmallIcon(R.drawable.ic_ai_summary)
            setContentTitle(getString(R.string.summary_generated))
            setContentText(FilenameUtils.getName(filePath))
            setContentIntent(createOpenSummaryPendingIntent(filePath, null, modelPreference))
            setAutoCancel(true)
        }
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(filePath, RESULT_NOTIFICATION_ID, builder.build())
    }

    /**
     * NETWORK_ERROR and QUOTA_EXCEEDED get their own title and text; CHAT_BOT_DISCONNECTED and
     * CHAT_BOT_ERROR fall to the paused strings. Both the tap intent and the single action open
     * SummaryActivity with the failing status.
     */
    private fun postErrorNotification(filePath: String?, status: SummaryState.Status, modelPreference: ModelPreference) {
        NotificationCompat.Builder(this, CHANNEL_ID).also {
            it.setSmallIcon(R.drawable.ic_ai_summary)
            when (status) {
                SummaryState.Status.NETWORK_ERROR -> it.setContentTitle(getString(R.string.network_error))
                SummaryState.Status.QUOTA_EXCEEDED -> it.setContentTitle(
                    getString(
                        R.string.ai_cloud_service_quota_exceeded,
                        getString(R.string.term_ai_cloud_service_quota)
                    )
                )
                else -> it.setContentTitle(
                    getString(R.string.summary_paused_title)
                )
            }
            when (status) {
                SummaryState.Status.NETWORK_ERROR -> it.setContentText(getString(R.string.summary_determine_regenerate))
                SummaryState.Status.QUOTA_EXCEEDED -> it.setContentText(
                    getString(
                        R.string.summary_service_quota_exhausted,
                        getString(R.string.term_ai_cloud_service_quota),
                        getString(R.string.summary_service_item_privacy_protection)
                    )
                )
                else -> it.setContentText(
                    getString(R.string.summary_paused_reason)
                )
            }
            it.setContentIntent(createOpenSummaryPendingIntent(filePath, status, modelPreference))
            it.setAutoCancel(true)
            it.addAction(
                R.drawable.ic_ai_summary,
                getString(R.string.summary_action_go_to_page),
                createOpenSummaryPendingIntent(filePath, status, modelPreference)
            )
            NotificationManagerCompat.from(this).notify(
                filePath,
                RESULT_NOTIFICATION_ID,
                it.build()
            )
        }
    }
}
