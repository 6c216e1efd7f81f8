package com.teltario.filemanager.room;

import android.content.Context;

import com.teltario.filemanager.activity.FileManagerApplication;

import dao.SummaryDao;
import db.g_2;

import w0.q_2;
import w0.r_2;

public abstract class SummaryDatabase extends r_2 {
    public static final Companion Companion = new Companion(null);

    public abstract SummaryDao getSummaryDao();

    private static final SummaryDatabase database;

    static {
        // The single instance is built when this class first loads, so the application context
        // must already be available by then.
        Context context = FileManagerApplication.getAppContext();
        database = (SummaryDatabase) q_2.a(context,
                SummaryDatabase.class, "summary").d();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }

        public final SummaryDatabase getInstance() {
            return SummaryDatabase.getInstance();
        }

    }

    /**
     * Every caller, including Companion.getInstance, gets this same shared instance.
     */
    public static final SummaryDatabase getInstance() {
        return database;
    }
}
