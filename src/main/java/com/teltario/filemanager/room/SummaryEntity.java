package com.teltario.filemanager.room;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One summarised file: the original file, the file that holds its summary, and the model's session
 * while a summary is still being made (the summary file is then not written yet: empty path).
 */
@Entity(tableName = "file_mapping_table")
public class SummaryEntity {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "original_file_path")
    public String originalFilePath;

    @ColumnInfo(name = "summarized_file_path")
    public String summarizedFilePath;

    @ColumnInfo(name = "session_id")
    public Long sessionId;

    public SummaryEntity(String originalFilePath, String summarizedFilePath, Long sessionId) {
        this.originalFilePath = originalFilePath;
        this.summarizedFilePath = summarizedFilePath;
        this.sessionId = sessionId;
    }
}
