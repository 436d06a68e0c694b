/*
 * Sends a one-time activation record for this installation to a list of hosts over HTTPS, retrying
 * until a host accepts it, and flushes upgrade events alongside it. Foreground calls hand the work
 * to one background thread, and a persisted JobScheduler job retries with a 30-second minimum
 * delay and exponential backoff. The record is saved under "pending" in shared preferences before
 * any send, so every retry sends the same body. The job is cancelled once activation is accepted
 * and no upgrade events remain.
 */
package local.test.fiftyone.webview;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ActivationJob extends JobService {
  static final int JOB_ID = 510019;
  private static final String TAG = "51Activation";
  /**
   * One thread runs every submit, flush and schedule in order, so preference writes and
   * pending-job checks never overlap.
   */
  private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
  /**
   * Allows at most one queued foreground submission at a time; the finally block clears it even if
   * submit throws.
   */
  private static final AtomicBoolean queued = new AtomicBoolean();
  /**
   * Kept only in memory; submit sets it again from the "accepted" preference after a restart.
   */
  private static volatile boolean finished;
  /**
   * Lets a worker skip jobFinished when onStopJob or a newer start has replaced these parameters.
   */
  private volatile JobParameters running;

  static void flushUpgrades(Context context) {
    WORK.execute(
        () -> {
          if (UpgradeEvents.pending(context)) {
            // Scheduling before flushing leaves a retry in place if the flush fails or the process
            // dies.
            schedule(context);
            if (UpgradeEvents.flush(context) && finished && !UpgradeEvents.pending(context))
              try {
                context.getSystemService(JobScheduler.class).cancel(JOB_ID);
              } catch (RuntimeException ignored) {
              }
          }
        });
  }

  static void onForeground(Context context) {
    // Does nothing once activation is finished and no upgrade events are pending.
    if ((!finished || UpgradeEvents.pending(context)) && queued.compareAndSet(false, true))
      WORK.execute(
          () -> {
            try {
              submit(context, false);
              if (!UpgradeEvents.flush(context)) schedule(context);
            } finally {
              queued.set(false);
            }
          });
  }

  /**
   * Returns true only for a 200 response whose JSON data.accepted is boolean true; 429 or 422
   * means the host declined, and any other code throws.
   */
  static boolean post(String host, String body, String path) throws Exception {
    var data = body.getBytes(StandardCharsets.UTF_8);
    var connection =
        (HttpsURLConnection)
            new URL("https://" + host + "/api/v1/app/" + path).openConnection();
    try {
      connection.setConnectTimeout(2500);
      connection.setReadTimeout(3500);
      // A redirect is not followed, so a 3xx response throws like any other unexpected code.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setFixedLengthStreamingMode(data.length);
      try (var output = connection.getOutputStream()) {
        output.write(data);
      }
      var code = connection.getResponseCode();
      if (code == 429 || code == 422) return false;
      if (code != 200) throw new IOException("unexpected response");
      try (var stream = connection.getInputStream()) {
        var received = new ByteArrayOutputStream();
        var buffer = new byte[512];
        for (int count; (count = stream.read(buffer)) != -1; ) {
          // Responses larger than 4 KiB are treated as not accepted.
          if (received.size() + count > 4096) return false;
          received.write(buffer, 0, count);
        }
        // For example, {"data":{"accepted":"true"}} gives false, because a string does not equal
        // Boolean.TRUE.
        return Boolean.TRUE.equals(
            new JSONObject(received.toString("UTF-8")).getJSONObject("data").opt("accepted"));
      }
    } finally {
      connection.disconnect();
    }
  }

  private static void schedule(Context context) {
    try {
      var scheduler = context.getSystemService(JobScheduler.class);
      // Scheduling again under the same ID would replace the job already queued, so it is only
      // added when none is pending.
      if (scheduler.getPendingJob(JOB_ID) == null
          && scheduler.schedule(
                  new JobInfo.Builder(
                          JOB_ID, new ComponentName(context, ActivationJob.class))
                      .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                      .setPersisted(true)
                      .setMinimumLatency(30_000)
                      .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                      .build())
              != JobScheduler.RESULT_SUCCESS)
        Log.w(TAG, "retry deferred");
    } catch (RuntimeException ignored) {
      Log.w(TAG, "retry on next foreground");
    }
  }

  /**
   * Returns true once acceptance is committed now or was recorded earlier; fromJob skips
   * scheduling because the job asks for its own retry through jobFinished.
   */
  private static boolean submit(Context context, boolean fromJob) {
    if (finished) return true;
    try {
      var preferences = context.getSharedPreferences("activation_v1", MODE_PRIVATE);
      if (preferences.getBoolean("accepted", false)) {
        finished = true;
        return true;
      }
      var body = preferences.getString("pending", null);
      if (body == null) {
        var packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        var installationId = InstallSource.id;
        // A random UUID used here is stored with the pending body, so later retries reuse it.
        body =
            new JSONObject()
                .put(
                    "installationId",
                    installationId != null ? installationId : UUID.randomUUID().toString())
                .put("build", packageInfo.versionName)
                .put(
                    "kind",
                    packageInfo.lastUpdateTime > packageInfo.firstInstallTime
                        ? "upgrade"
                        : "new")
                .toString();
      }
      // The body must be saved before sending; if the save fails, nothing is sent and a retry is
      // arranged.
      if (!preferences.edit().putString("pending", body).commit()) {
        if (!fromJob) schedule(context);
        return false;
      }
      if (!fromJob) schedule(context);
      Hosts.load(context);
      Hosts.setShuffled(false);
      for (var host : Hosts.list()) {
        try {
          // A host that declines stops the loop, while an exception moves on to the next host.
          if (!post(host, body, "activation")) break;
          // If this commit fails, false triggers a retry, and the still-pending body is sent
          // again.
          if (!preferences.edit().putBoolean("accepted", true).remove("pending").commit())
            return false;
          finished = true;
          Log.i(TAG, "accepted");
          if (!fromJob && !UpgradeEvents.pending(context))
            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
          return true;
        } catch (Exception ignored) {
          // Covers an exception after acceptance, such as from cancel, which still counts as
          // success.
          if (finished) return true;
        }
      }
    } catch (Exception ignored) {
      if (!fromJob) schedule(context);
    }
    Log.i(TAG, "pending");
    return false;
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    running = parameters;
    WORK.execute(
        () -> {
          // The non-short-circuit | makes the flush run even when submit fails; the job retries if
          // either one fails.
          boolean retry =
              !submit(getApplicationContext(), true)
                  | !UpgradeEvents.flush(getApplicationContext());
          if (running == parameters) jobFinished(parameters, retry);
        });
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    running = null;
    // Asks for a reschedule while activation or upgrade events are still outstanding.
    return !finished || UpgradeEvents.pending(getApplicationContext());
  }
}
