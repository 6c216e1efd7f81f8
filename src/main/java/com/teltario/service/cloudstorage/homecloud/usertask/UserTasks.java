/*
 * Base for background storage tasks that answer a request by sending the request's own message
 * object back to the service handler. sendCallbackMessage and sendErrorMessage set the result and
 * error codes on that object, then post it with the subclass's response type and reply messenger.
 * The optional listener is told when the task ends: onPostExecute passes false only for result
 * 6005, and cancellation passes true.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.text.format.Time;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.UserContext;

public abstract class UserTasks extends AsyncTask<Object, Integer, Integer> {
	
	protected final UserContext mUserContext;
	protected final MsgObj mMsgObj;
	protected final Messenger mReplyToMessenger;
	public isTaskRunningListener taskRunningListener;
	/**
	 * Time the task was created, taken in the constructor.
	 */
	public Time buildTime;

	public UserTasks(UserContext userContext, MsgObj mMsgObj, Messenger mReplyToMessenger) {
		this.mUserContext = userContext;
		this.mMsgObj = mMsgObj;
		this.mReplyToMessenger = mReplyToMessenger;
		this.buildTime= new Time();
		this.buildTime.setToNow();
	}
	
	public UserContext getUserContext() {
		return mUserContext;
	}
	
	public MsgObj getMsgObj() {
		return mMsgObj;
	}
	
	public Messenger getReplyToMessenger() {
		return mReplyToMessenger;
	}
	
	public boolean isTunnelConnectionTask() {
		// True for subclasses of UserConnectionTask.
		return (this instanceof UserConnectionTask);
	}
	
	public static interface isTaskRunningListener{
		public void onTaskFinsh(boolean notTunnelError);
	}
	
	public void setOnTaskComplete(isTaskRunningListener taskRunningListener){
		this.taskRunningListener=taskRunningListener;
	}
	@Override 
	protected void onCancelled(){
		Log.d("UserTasks.java", this.getClass().getName()+"onCancelled()");
		// Cancellation counts as no connection error for the listener.
		if(taskRunningListener!=null)
			taskRunningListener.onTaskFinsh(true);
		super.onCancelled();
	}
	@Override 
	protected void onCancelled(Integer result){
		Log.d("UserTasks.java", this.getClass().getName()+"onCancelled() result="+result);
		// Android's default onCancelled(Integer) calls onCancelled(), so the listener is notified
		// there.
		super.onCancelled(result);
	}
	@Override 
	protected void onPostExecute(Integer result){
		Log.d("UserTasks.java", this.getClass().getName()+"onPostExecute() result="+result);
		super.onPostExecute(result);
		if(taskRunningListener!=null)
		{
			// Only 6005 is treated as a connection error for the listener; every other result,
			// success included, passes true.
			if(result==6005)
				taskRunningListener.onTaskFinsh(false);
			else
				taskRunningListener.onTaskFinsh(true);
		}
	}
	protected void sendErrorMessage(int errorCode) {
		
		// Errors are reported with result code -1 next to the error code.
		int tmpResult = -1;
	
		if( getMsgObj() == null ) {
			Log.d("UserTasks.java", "in sendErrorMessage,msgObj is null!");
		} else { 
		
	    	getMsgObj().setResultCode( tmpResult );
	    	getMsgObj().setErrorCode(errorCode);
	    	
			// The same message object goes out with every message, so its fields reflect the last
			// update at the time the handler reads it.
			Message  msg = Message.obtain(null, getResponseType(), getMsgObj());
			msg.replyTo = getReplyToMessenger();
	    	 
			getUserContext().getmRemoteStorageServiceHandler().sendMessage( msg );

		}
		
	}
	
	protected void sendCallbackMessage(int resultCode) {
		
		
		if( getMsgObj() == null ) {
			Log.d("UserTasks.java", "in sendCallbackMessage,msgObj is null!");
		} else {
	    	getMsgObj().setResultCode(resultCode);
	    	// A callback always clears the error code to 0.
	    	getMsgObj().setErrorCode(0);
			Message  msg = Message.obtain(null, getResponseType(), getMsgObj());
			msg.replyTo = getReplyToMessenger();
						
			getUserContext().getmRemoteStorageServiceHandler().sendMessage( msg );
		
		}
		
	}
	
	abstract int getResponseType();
	
	public void onError(int errCode){
		sendErrorMessage(errCode);
	}
	

}
