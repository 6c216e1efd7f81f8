package dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.teltario.filemanager.room.SummaryEntity;

/** The summaries of files and their pending model sessions, one row per original file. */
@Dao
public interface SummaryDao {
    @Query("SELECT * FROM file_mapping_table WHERE original_file_path = ? LIMIT 1")
    SummaryEntity find(String originalFilePath);

    @Insert
    long insert(SummaryEntity entity);

    @Query("DELETE FROM file_mapping_table WHERE original_file_path = ?")
    int delete(String originalFilePath);
}
