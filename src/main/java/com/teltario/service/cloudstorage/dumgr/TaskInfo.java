/*
 * Holds the state of a single transfer: file names and paths, byte counts, state and status codes,
 * retry count and duration. It also links the transfer to its TaskGroup, message object and reply
 * Messenger. Progress fields are volatile, so values written by one thread are visible to readers
 * on other threads. Parceling carries only ten fields, written and read back in the same order;
 * the Parcel constructor leaves everything else at its defaults.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

import java.util.UUID;

public class TaskInfo
  implements Parcelable
{
  public static final Parcelable.Creator<TaskInfo> CREATOR = new TaskInfoCreator();
  protected String taskId;
  /**
   * State 0 is set on creation; isActive tests for 1 and isFinished tests for 6.
   */
  protected volatile int state;
  protected boolean showNotification;
  protected String srcPath;
  protected int storageType;
  protected int id;
  protected MsgObj msgObj;
  protected Messenger messenger;
  protected String groupId;
  protected TaskGroup taskGroup;
  protected MsgObj.FileObj fileObj;
  protected MsgObj.FileObj[] fileObjs;
  protected String fileName = "";
  protected String filePath = "";
  protected String cacheDir = "";
  protected String dstPath = "";
  protected String remotePath = "";
  protected volatile long transferred = 0L;
  protected volatile long totalSize = 0L;
  protected volatile long startTime = 0L;
  protected volatile int status = 0;
  protected volatile long duration = 0L;
  protected volatile boolean running = true;
  protected String tag = "";
  protected int retryCount;

  /**
   * Each new task gets a fresh random UUID as its taskId and starts in state 0.
   */
  public TaskInfo(int storageType, int id, TaskGroup taskGroup)
  {
    this.taskId = generateId();
    this.storageType = storageType;
    this.id = id;
    this.state = 0;
    this.taskGroup = taskGroup;
  }

  /**
   * Must read in exactly the order writeToParcel writes. storageType stays 0, so a parceled task
   * reads back as a download. taskGroup, groupId, messenger, status, filePath, srcPath, cacheDir
   * and remotePath are not restored.
   */
  TaskInfo(Parcel parcel)
  {
    this.id = parcel.readInt();
    this.taskId = parcel.readString();
    this.fileName = parcel.readString();
    this.dstPath = parcel.readString();
    this.transferred = parcel.readLong();
    this.totalSize = parcel.readLong();
    this.state = parcel.readInt();
    this.tag = parcel.readString();
    this.retryCount = parcel.readInt();
    this.duration = parcel.readLong();
  }

  /**
   * A random version-4 UUID string.
   */
  static String generateId()
  {
    return UUID.randomUUID().toString();
  }

  public boolean isFinished()
  {
    return this.state == 6;
  }

  /**
   * Storage type 0 is download and 1 is upload; any other value is neither.
   */
  public boolean isDownload()
  {
    return getStorageType() == 0;
  }

  public boolean isUpload()
  {
    return getStorageType() == 1;
  }

  public MsgObj.FileObj getFileObj()
  {
    return this.fileObj;
  }

  public MsgObj.FileObj[] getFileObjs()
  {
    return this.fileObjs;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public void setTransferred(long transferred)
  {
    this.transferred = transferred;
  }

  public void setMessenger(Messenger messenger)
  {
    this.messenger = messenger;
  }

  public void setFileObj(MsgObj.FileObj fileObj)
  {
    this.fileObj = fileObj;
  }

  public void setMsgObj(MsgObj msgObj)
  {
    this.msgObj = msgObj;
  }

  public void setShowNotification(boolean showNotification)
  {
    this.showNotification = showNotification;
  }

  public void setFileObjs(MsgObj.FileObj[] fileObjs)
  {
    this.fileObjs = fileObjs;
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public void setTotalSize(long totalSize)
  {
    this.totalSize = totalSize;
  }

  public void setRetryCount(int retryCount)
  {
    this.retryCount = retryCount;
  }

  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public Messenger getMessenger()
  {
    return this.messenger;
  }

  public MsgObj getMsgObj()
  {
    return this.msgObj;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public void setFilePath(String filePath)
  {
    this.filePath = filePath;
  }

  public TaskGroup getTaskGroup()
  {
    return this.taskGroup;
  }

  public void setCacheDir(String cacheDir)
  {
    this.cacheDir = cacheDir;
  }

  public void setDstPath(String dstPath)
  {
    this.dstPath = dstPath;
  }

  /**
   * Identity check: true only when this very object sits at index 0 of its group; no group or an
   * empty group gives false.
   */
  public boolean isFirstInGroup()
  {
    return (this.taskGroup != null) && (this.taskGroup.getTaskCount() > 0) && (this.taskGroup.getTaskInfo(0) == this);
  }

  public int getStorageType()
  {
    return this.storageType;
  }

  public void setRemotePath(String remotePath)
  {
    this.remotePath = remotePath;
  }

  public int getId()
  {
    return this.id;
  }

  public void setSrcPath(String srcPath)
  {
    this.srcPath = srcPath;
  }

  public String getTaskId()
  {
    return this.taskId;
  }

  public void setTag(String tag)
  {
    this.tag = tag;
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public void setGroupId(String groupId)
  {
    this.groupId = groupId;
  }

  public String getFilePath()
  {
    return this.filePath;
  }

  public String getCacheDir()
  {
    return this.cacheDir;
  }

  public String getDstPath()
  {
    return this.dstPath;
  }

  public String getRemotePath()
  {
    return this.remotePath;
  }

  public long getTransferred()
  {
    return this.transferred;
  }

  public long getTotalSize()
  {
    return this.totalSize;
  }

  public long getStartTime()
  {
    return this.startTime;
  }

  public int getStatus()
  {
    return this.status;
  }

  public long getDuration()
  {
    return this.duration;
  }

  public boolean isShowNotification()
  {
    return this.showNotification;
  }

  /**
   * This field order is the wire format; any change needs the same change in the Parcel
   * constructor.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags)
  {
    parcel.writeInt(this.id);
    parcel.writeString(this.taskId);
    parcel.writeString(this.fileName);
    parcel.writeString(this.dstPath);
    parcel.writeLong(this.transferred);
    parcel.writeLong(this.totalSize);
    parcel.writeInt(this.state);
    parcel.writeString(this.tag);
    parcel.writeInt(this.retryCount);
    parcel.writeLong(this.duration);
  }

  public String getSrcPath()
  {
    return this.srcPath;
  }

  public int getState()
  {
    return this.state;
  }

  public boolean isActive()
  {
    return this.state == 1;
  }
}
