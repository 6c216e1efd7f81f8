package o3

import com.teltario.filemanager.room.SummaryDatabase
import com.teltario.filemanager.room.SummaryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The model sessions of summaries in progress, kept in the summary database (the file's row with
 * its session id and no summary file yet), so that a later attempt can resume one.
 */
object SessionStore {
    private fun dao() = SummaryDatabase.getInstance().summaryDao

    suspend fun startSummary(filePath: String, sessionId: Long) = withContext(Dispatchers.IO) {
        SummaryDatabase.getInstance().runInTransaction {
            dao().delete(filePath)
            dao().insert(SummaryEntity(filePath, "", sessionId))
        }
    }

    /** The session of the file's unfinished summary; none once its summary is stored. */
    suspend fun getSessionId(filePath: String): Long? = withContext(Dispatchers.IO) {
        dao().find(filePath)?.takeIf { it.summarizedFilePath.isEmpty() }?.sessionId
    }

    suspend fun cancel(filePath: String) = withContext(Dispatchers.IO) {
        val entity = dao().find(filePath)
        if (entity != null && entity.summarizedFilePath.isEmpty()) {
            dao().delete(filePath)
        }
    }

    /** Stores the summary file of the file in place of its session. */
    suspend fun finish(filePath: String, summarizedFilePath: String) = withContext(Dispatchers.IO) {
        SummaryDatabase.getInstance().runInTransaction {
            dao().delete(filePath)
            dao().insert(SummaryEntity(filePath, summarizedFilePath, null))
        }
    }

    /** The stored summary file of the file, if it has one. */
    suspend fun getSummaryFile(filePath: String): String? = withContext(Dispatchers.IO) {
        dao().find(filePath)?.summarizedFilePath?.takeIf { it.isNotEmpty() }
    }
}
