/* Records an upgrade event when this app is replaced by a newer build, then sends it. */
package local.test.fiftyone.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpgradeReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
    var application = context.getApplicationContext();
    // A failed save leaves nothing to send.
    UpgradeEvents.record(application);
    ActivationJob.flushUpgrades(application);
  }
}
