/*
 * Holds the ordered TaskInfo entries that form one transfer group, with a cursor over them and
 * byte counters for the group. The cursor currentIndex starts at -1 and is moved by resetIndex and
 * nextTask; nextTask also adds each finished entry's size to bytesDone. totalSize is a cached sum
 * that leaves out entries whose showNotification is set. setTaskInfo keeps that sum current,
 * addTaskInfo does not, and getSize(true) recomputes it. Several getters return other fields under
 * different names.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

import java.util.ArrayList;
import java.util.UUID;

public class TaskGroup {
    private ArrayList<TaskInfo> taskInfos;
    private int type;
    private int statusCode;
    private int errorCode;
    private int maxRetries;
    private int currentIndex;
    /**
     * Cached sum of the sizes of entries without showNotification; after addTaskInfo it matches
     * the list only once calculateTotalSize runs.
     */
    private long totalSize;
    private long bytesDone;
    private String filePath;
    private String id;
    private String remotePath;
    private boolean onlyWifi;
    private boolean showNotification;
    private Context context;

    public TaskGroup(final Context context, final int type, final String filePath) {
        this.taskInfos = new ArrayList<TaskInfo>();
        this.totalSize = 0L;
        this.type = type;
        this.filePath = filePath;
        this.currentIndex = -1;
        this.bytesDone = 0L;
        this.context = context;
    }

    static String generateId() {
        return UUID.randomUUID().toString();
    }

    public long getSize(final boolean flag) {
        if (flag) {
            return calculateTotalSize();
        }
        return totalSize;
    }

    public TaskInfo getTaskInfo(final int i) {
        return taskInfos.get(i);
    }

    /**
     * A null taskInfo is ignored. Example: replacing a 100-byte entry with a 300-byte one, neither
     * flagged, raises totalSize by 200. An index outside the list throws IndexOutOfBoundsException
     * from ArrayList.
     */
    public void setTaskInfo(final int index, final TaskInfo taskInfo) {
        if (taskInfo != null) {
            final TaskInfo taskInfo2 = taskInfos.get(index);
            if (taskInfo2 != null && !taskInfo2.isShowNotification()) {
                totalSize -= taskInfo2.totalSize;
            }
            if (!taskInfo.isShowNotification()) {
                totalSize += taskInfo.totalSize;
            }
            taskInfos.set(index, taskInfo);
        }
    }

    public void setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
    }

    public void addTaskInfo(final TaskInfo taskInfo) {
        taskInfos.add(taskInfo);
    }

    public void setId(String id) {
        this.id = id;
    }

    public Context getContext() {
        return this.context;
    }

    public void setCurrentIndex(final int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setBytesDone(final long bytesDone) {
        this.bytesDone = bytesDone;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setOnlyWifi(final boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    public int getTaskCount() {
        return this.taskInfos.size();
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Rebuilds the cache from scratch and stores it, so later getSize(false) calls return the same
     * value.
     */
    public long calculateTotalSize() {
        totalSize = 0L;
        for (final TaskInfo taskInfo : taskInfos) {
            if (!taskInfo.showNotification) {
                totalSize += taskInfo.totalSize;
            }
        }
        return totalSize;
    }

    public void setMaxRetries(final int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public long getBytesDone() {
        return this.bytesDone;
    }

    public String getId() {
        return this.id;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public String getRemotePath() {
        return this.remotePath;
    }

    public boolean isOnlyWifi() {
        return this.onlyWifi;
    }

    /**
     * Clears the entries and counters but keeps the id, paths, codes and flags, so the group can
     * be refilled in place.
     */
    public void reset() {
        taskInfos.clear();
        currentIndex = -1;
        bytesDone = 0L;
        totalSize = 0L;
    }

    /**
     * Unlike the constructor's -1, index 0 makes getCurrentTask and hasNext usable at once.
     */
    public void resetIndex() {
        if (getTaskCount() > 0) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    public TaskInfo getCurrentTask() {
        if (getTaskCount() > 0 && currentIndex >= 0 && currentIndex < getTaskCount()) {
            return getTaskInfo(currentIndex);
        }
        return null;
    }

    /**
     * True only while the cursor is on a valid entry that is not the last; at -1 it is false even
     * when entries exist.
     */
    public boolean hasNext() {
        return getTaskCount() > 0 && currentIndex >= 0 && currentIndex < getTaskCount() - 1;
    }

    /**
     * Example with three entries and index -1: the first call returns entry 0 and adds nothing;
     * the second returns entry 1 and adds entry 0's size; the third returns entry 2 and adds entry
     * 1's size. A fourth call pins the index at 3 and returns null without adding entry 2's size.
     */
    public TaskInfo nextTask() {
        if (getTaskCount() > 0) {
            final int oldIndex = currentIndex;
            ++currentIndex;
            if (currentIndex < getTaskCount()) {
                // Count the finished task's size as done before moving on.
                if (oldIndex >= 0 && !getTaskInfo(oldIndex).isShowNotification()) {
                    this.bytesDone += getTaskInfo(oldIndex).getTotalSize();
                }
                return getTaskInfo(currentIndex);
            }
            currentIndex = getTaskCount();
        }
        return null;
    }

    // The download manager's names: the group's uuid is filePath, its app name id, its app type
    // errorCode, its net type statusCode and its group type maxRetries.
    public String getUuid() {
        return filePath;
    }

    public int getFileCount() {
        return getTaskCount();
    }

    public int getNetType() {
        return statusCode;
    }

    public int getPackageName() {
        return errorCode;
    }

    public String getAppName() {
        return id;
    }

    public long getTotalSize(final boolean flag) {
        return getSize(flag);
    }

    public long getCompletedBytes() {
        return bytesDone;
    }

    public int getGroupType() {
        return maxRetries;
    }

    public void setShowNotification(final boolean showNotification) {
        this.showNotification = showNotification;
    }

    public boolean isShowNotification() {
        return showNotification;
    }
}
