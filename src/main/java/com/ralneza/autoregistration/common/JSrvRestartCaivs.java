package com.ralneza.autoregistration.common;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralneza.autoregistration.Util.ConfigManager;

/**
 * This service is used as base class for your service, and onStartJob(JobParameters)
 * is called by system later on.  onStartJob(JobParameters) is the main body, it returns
 * a boolean value, return true indicated that the job has offloaded work actions, and
 * will do the rest work later.  Otherwise, return false.
 */
public class JSrvRestartCaivs extends JobService{
    private static final String TAG = ConfigManager.CAIVS_TAG + "JSrvRestartCaivs";
    protected Context mCtx;
    // Handler to offload the Job's work to.
    private Handler mJobHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // This starts both services and then ends the job, with false so the system does not
            // reschedule it.
            Log.d(TAG, "JSrvRestartCaivs::handleMessage, restart CaivsService & PhoneStateService "
                    + mCtx.getApplicationContext().getPackageName());
            //Start PhoneStateService
            IntentUtil.startService(mCtx, "com.ralneza.autoregistration.START_PHONE_STATE_SERVICE");
            //Start CaivsService
            IntentUtil.startService(mCtx, "com.ralneza.autoregistration.START_CAIVS_SERVICE");

            // # Job Finished
            jobFinished((JobParameters) msg.obj, false);
            Log.d(TAG, "Job complete");
            return true;
        }
    });

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "on start job: " + params.getJobId());
        // This must be set before the message is sent, because handleMessage reads mCtx.
        mCtx = JSrvRestartCaivs.this;
        mJobHandler.sendMessage(Message.obtain(mJobHandler, 1, params));
        // True keeps the job running until jobFinished is called from the handler.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "on stop job: " + params.getJobId());
        // This drops a restart message not yet handled. Returning false asks the system not to
        // retry the job.
        mJobHandler.removeMessages(1);
        return false;
    }
}
