/* The launcher entry; each time it comes to the foreground it hands activation to ActivationJob. */
package local.test.fiftyone.webview;

import android.app.Activity;
import android.os.Bundle;

public final class LauncherActivity extends Activity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    var id = getIntent().getStringExtra("installationId");
    if (id != null) InstallSource.id = id;
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivationJob.onForeground(getApplicationContext());
  }
}
