/*
 * Runs the app's background jobs, picking the task by job id. scheduleJob registers only id 110, a
 * daily charging-time job whose result comes back through a callback.
 */
package com.melranex.shouter.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.melranex.shouter.jobs.ConnectionCallbackRunner;
import com.melranex.shouter.BackgroundTasks;
import com.melranex.shouter.database.AppDatabase;

public class AppJobService extends JobService {

    public static int CLEANUP_JOB_ID = 100;
    public static int POWER_JOB_ID = 201;

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Handled ids return true and end through jobFinished; any other id returns false, so the
        // system treats that job as already done.
        int jobId = params.getJobId();

        if (jobId == CLEANUP_JOB_ID) {
            // The delete runs off the main thread, so returning true keeps the job open until
            // runCleanup finishes it.
            BackgroundTasks.execute(() -> runCleanup(params));
            return true;
        } else if (jobId == POWER_JOB_ID) {
            BatteryCheckService.sendAction(this, "melranex.intent.action.POWER_CONNECTED");
            // The job ends right after the action is sent, with no reschedule.
            jobFinished(params, false);
            return true;
        } else if (jobId == 110) {
            ConnectionCallbackRunner.run(this, needReschedule -> finishJob(params, needReschedule));
            return true;
        }

        return false;
    }

    private void runCleanup(JobParameters params) {
        AppDatabase.getInstance(this).jobDao().deleteExpired();
        jobFinished(params, false);
    }

    // the job is rescheduled when the callback reports false
    private void finishJob(JobParameters params, boolean needReschedule) {
        jobFinished(params, !needReschedule);
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not retried.
        return false;
    }

    // utils
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, AppJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(110, componentName);

        // A 24-hour period is 86,400,000 ms; the 6-hour flex (21,600,000 ms) lets the job run
        // anywhere in the last six hours of each period.
        long periodMs = 24*60*60*1000L;
        long flexMs = 6*60*60*1000L;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPeriodic(periodMs, flexMs);
        } else {
            builder.setPeriodic(periodMs);
        }
        // Reusing id 110 makes each new call replace the job already scheduled.
        builder.setPersisted(true);

        // add conditions
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresCharging(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true);
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }
}
