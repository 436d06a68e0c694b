/* Upgrade events waiting to be sent, one per build, kept so every retry sends the same body. */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class UpgradeEvents {
  private static SharedPreferences events(Context context) {
    return context.getSharedPreferences("upgrade_events_v1", Context.MODE_PRIVATE);
  }

  /** Returns true once the event is committed; nothing is sent before that. */
  static boolean record(Context context) {
    try {
      var packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      var body =
          new JSONObject()
              .put("versionName", packageInfo.versionName)
              .put("lastUpdateTime", packageInfo.lastUpdateTime)
              .toString();
      // One event per build and install time, however often the broadcast comes.
      return events(context)
          .edit()
          .putString(packageInfo.versionName + "@" + packageInfo.lastUpdateTime, body)
          .commit();
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean pending(Context context) {
    return !events(context).getAll().isEmpty();
  }

  /** Returns true only when no event remains. */
  static boolean flush(Context context) {
    var events = events(context);
    try {
      Hosts.load(context);
      Hosts.setShuffled(false);
      for (var event : events.getAll().entrySet()) {
        var sent = false;
        for (var host : Hosts.list()) {
          try {
            // A decline stops the flush, while an exception moves on to the next host.
            if (!ActivationJob.post(host, (String) event.getValue(), "upgrade")) return false;
            sent = true;
            break;
          } catch (Exception ignored) {
          }
        }
        if (!sent || !events.edit().remove(event.getKey()).commit()) return false;
      }
    } catch (Exception ignored) {
      return false;
    }
    return !pending(context);
  }
}
