/*
 * Enables CallerYd after a short pause and tells the user how it went. onExecute starts the task,
 * and doInBackground only sleeps about 100 ms on a worker thread. onPostExecute, which AsyncTask
 * runs on the main thread, then asks the CallerYd instance to enable itself. It shows a toast on
 * success or error, and only logs when the SMS permission is missing.
 */
package com.valsaro.vvm.application.activity.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valsaro.vvm.application.R;
import com.valsaro.vvm.application.VVMLog;
import com.valsaro.vvm.application.calleryd.CallerYd;

public class ExecuteCallerYDChallenge extends AsyncTask{

    private Context context;

    public ExecuteCallerYDChallenge(Context context) {
        this.context = context;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            VVMLog.d("VVM", "Thread interrupted!", e);
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before falling through to return null.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object object) {
        CallerYd callerYd = CallerYd.getInstance(context);
        // This is always true, so this task only ever enables the feature.
        boolean isChecked = true;
        callerYd.enableOrDisable(isChecked, new CallerYd.Listener() {
            @Override
            public void onResult(CallerYd.Result result) {
                switch (result) {
                    case SUCCESS:
                        Toast.makeText(context,
                                R.string.eci_enabled_dialog_message,
                                Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case ERROR:
                        Toast.makeText(context,
                                R.string.eci_challenge_problems,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case PERMISSIONS:
                        VVMLog.v("VVM_CYD", "CallerYD, SMS permission is not granted");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public  void onExecute() {
        // An AsyncTask instance can be executed only once, so each call needs a new
        // ExecuteCallerYDChallenge.
        this.execute();
    }
}
