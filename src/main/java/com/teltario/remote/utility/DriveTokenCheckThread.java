package com.teltario.remote.utility;

import android.app.Activity;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

/**
 * Class for checking Drive token is expired or not.
 */
class DriveTokenCheckThread extends Thread{

    private Messenger replyMessenger;
    private Message replyMessage;
    private MsgObj request;

    /**
     * Constructor
     * @param messenger the messenger to send the reply message to
     * @param message   the message for the reply
     * @param msgObj    the request object
     */
    public DriveTokenCheckThread(Messenger messenger , Message message , MsgObj msgObj){
        replyMessenger = messenger;
        replyMessage = message;
        request = msgObj;
    }

    /**
     * We check the drive token is expired or not in this method.
     * If the token is available, the reply message is sent to the messenger;
     * otherwise the token is renewed.
     */
    @Override
    public void run(){
        // Stays null when the request has no storage object or no auth token.
        String token = null;

        if(request.getStorageObj() != null && request.getStorageObj().getAuthToken() != null) token = (String) request.getStorageObj().getAuthToken();

        // The reply goes out only on this branch. When the token has expired, nothing is sent here
        // and renewal is left to renewToken.
        if(ConnectionHelper.getInstance((Activity) null).isTokenValid(token)){
            Log.d("RemoteFileUtility", "drive token is available");

            try{
                replyMessenger.send(replyMessage);
            }
            catch(RemoteException e){
                // A failed send is only logged and is not retried.
                e.printStackTrace();
            }

        }else{
            Log.d("RemoteFileUtility" , "drive token is expired");
            if(request.getStorageObj() != null) ConnectionHelper.getInstance((Activity) null).renewToken(request.getStorageObj().getStorageName() , request.getStorageObj().getAccountName());
        }
    }
}
