/*
 * Gives the app one Room database, named "summary", through which the SummaryDao is reached. The
 * instance is built in the static initializer the first time the class is loaded, using the
 * application context from FileManagerApplication, so nothing may touch this class before that
 * context is available. getInstance and Companion.getInstance both return that single instance,
 * and getSummaryDao, implemented by the generated subclass, hands out the DAO.
 */
package com.teltario.filemanager.room;

import android.content.Context;

import com.teltario.filemanager.activity.FileManagerApplication;

import dao.SummaryDao;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class SummaryDatabase extends RoomDatabase {
    public static final Companion Companion = new Companion(null);

    public abstract SummaryDao getSummaryDao();

    /**
     * Assigned once during class initialization, so every caller shares this instance. Room's
     * build() returns the generated SummaryDatabase_Impl.
     */
    private static final SummaryDatabase database;

    static {
        Context context = FileManagerApplication.getAppContext();
        database = (SummaryDatabase) Room.databaseBuilder(context,
                SummaryDatabase.class, "summary").build();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final SummaryDatabase getInstance() {
            return SummaryDatabase.getInstance();
        }

    }

    public static final SummaryDatabase getInstance() {
        return database;
    }
}
