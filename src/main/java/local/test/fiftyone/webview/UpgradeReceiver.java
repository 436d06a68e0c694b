/* Records an upgrade event when this app is replaced by a newer build, then sends it. */
package local.test.fiftyone.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpgradeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    var application = context.getApplicationContext();
    // Even if this save fails, events recorded earlier are still sent.
    UpgradeEvents.record(application);
    ActivationJob.flushUpgrades(application);
  }
}
