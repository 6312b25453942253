/*
 * Runs registration and server-send requests one at a time on a background HandlerThread, passing
 * them to RegisterManager. The String overloads of startRegister and sendToServer pack their
 * arguments into a MessageObject and post it with a command code through the shared instance.
 * handleCommand then runs on the looper thread and calls the matching MessageObject overload by
 * that code. Those overloads lock the instance, so two RegisterManager calls never overlap, even
 * when they are invoked directly from other threads.
 */
package com.ralneza.autoregistration.CommandHandler;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.ralneza.autoregistration.Util.Log;
import com.ralneza.autoregistration.Util.RegisterManager;
import com.ralneza.autoregistration.common.Constants;

public class CommandHandler {
    private static String TAG = Constants.TAG + CommandHandler.class.getSimpleName();
    private Context mContext;
    /**
     * Shared instance created lazily by getInstance; the Context from the first call is the one
     * kept.
     */
    private static CommandHandler mCommandHandler;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    public static final int COMMAND_START_REGISTER = 1;

    public static final int COMMAND_SEND_TO_SERVER = 16;

    private RegisterManager mRegisterManager;
    public CommandHandler(Context context){
        mContext = context;
        mRegisterManager = RegisterManager.getInstance(mContext);
        // The thread is started before the Handler is built, because getLooper returns a looper
        // only once the thread is running.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each queued Message reaches this point on the background thread, in the order it
                // was posted.
                handleCommand(msg);
            }
        };
    }

    public static CommandHandler getInstance(Context context){
        synchronized (CommandHandler.class) {
            if (mCommandHandler == null) {
                mCommandHandler = new CommandHandler(context);
            }
            return mCommandHandler;
        }
    }

    /**
     * Codes other than the two constants are ignored, and msg.obj is assumed to hold a
     * MessageObject for both codes.
     */
    private void handleCommand(Message msg) {
        int what = msg.what;
        switch (what) {
            case COMMAND_START_REGISTER:
                MessageObject messageObject = (MessageObject) msg.obj;
                startRegister(messageObject);
                break;
            case COMMAND_SEND_TO_SERVER:
                messageObject = (MessageObject) msg.obj;
                sendToServer(messageObject);
                break;

        }
    }

    /**
     * Asynchronous: returns as soon as the message is queued, before the command has run.
     */
    public void postCommand(int command, MessageObject messageObject){
        Message msg = mHandler.obtainMessage();
        msg.what = command;
        msg.obj = messageObject;
        mHandler.sendMessage(msg);
    }

    /**
     * The message text travels in the phoneNumber field of MessageObject, which is read back as
     * the payload in the overload below.
     */
    public void sendToServer(String type, String message){
        MessageObject messageObject = new MessageObjectBuilder().setType(type)
                .setPhoneNumber(message)
                .createMessageObject();
        CommandHandler.getInstance(mContext).postCommand(CommandHandler.COMMAND_SEND_TO_SERVER, messageObject);
    }
    /**
     * Returns false when RegisterManager gives back null or an empty string; when called through
     * the queue, handleCommand drops this result.
     */
    public boolean sendToServer(MessageObject messageObject){
        boolean result = true;
        synchronized (CommandHandler.this){
            // The same timestamp is logged at start and end so the two lines can be paired in the
            // log; it does not measure duration.
            Long time = System.currentTimeMillis();
            Log.d(TAG, "sendToServer start====***:" + time);
            Log.v(TAG, "sendToServer: this:" + this);
            String type = messageObject.getType();
            String message = messageObject.getPhoneNumber();
            String result_async = mRegisterManager.sendToServer(type, message);
            Log.printPrivacyLog(TAG, "sendToServer: message : " + result_async);
            Log.d(TAG, "sendToServer end======***:" + time);
            if (TextUtils.isEmpty(result_async)) {
                result = false;
            }
        }
        return result;
    }

    public void startRegister(String type, String simNumber) {
        MessageObject messageObject = new MessageObjectBuilder().setType(type)
                                                                .setPhoneNumber(simNumber)
                                                                .createMessageObject();
        CommandHandler.getInstance(mContext).postCommand(CommandHandler.COMMAND_START_REGISTER, messageObject);
    }

    /**
     * Holds the instance lock for the whole RegisterManager call, so a concurrent direct call
     * waits rather than interleaving.
     */
    public void startRegister(MessageObject messageObject){
        synchronized (CommandHandler.this){
            Long time = System.currentTimeMillis();
            String type = messageObject.getType();
            String simNumber = messageObject.getPhoneNumber();
            Log.d(TAG, "startRegister start====***:" + time);
            Log.v(TAG, "startRegister: this:" + this);
            Log.d(TAG, "startRegister: type:" + type +",simNumber:" + simNumber);
            mRegisterManager.startRegister(type, simNumber);
            Log.d(TAG, "startRegister end======***:" + time);
        }
    }

}
