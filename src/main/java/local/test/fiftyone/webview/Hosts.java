/* The activation hosts, read from the "hosts" application meta-data (comma-separated host:port). */
package local.test.fiftyone.webview;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Hosts {
  /**
   * Empty until load runs; list hands this out directly when not shuffled, so it is always an
   * unmodifiable copy.
   */
  private static volatile List<String> hosts = List.of();
  private static volatile boolean shuffled;

  static void load(Context context) throws PackageManager.NameNotFoundException {
    var info =
        context
            .getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    var list = new ArrayList<String>();
    var value = info.metaData == null ? null : info.metaData.getString("hosts");
    if (value != null)
      for (var host : value.split(",")) if (!host.isBlank()) list.add(host.trim());
    hosts = List.copyOf(list);
  }

  static void setShuffled(boolean shuffle) {
    shuffled = shuffle;
  }

  static List<String> list() {
    if (!shuffled) return hosts;
    // A copy, so the configured order stays.
    var copy = new ArrayList<>(hosts);
    // Each call shuffles a fresh copy, so two callers can see different orders.
    Collections.shuffle(copy);
    return copy;
  }
}
