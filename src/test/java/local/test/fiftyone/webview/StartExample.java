/* The README's start, against stubs/ActivationHost.java; mvn test leaves it out. */
package local.test.fiftyone.webview;

import android.content.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void launch() throws Exception {
    // ActivationHost regenerates this key store each time it starts, so the host must be running
    // before this test.
    System.setProperty("javax.net.ssl.trustStore", "stubs/data/host.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    var app = RuntimeEnvironment.getApplication();
    // When the installationId property is unset, the extra is null and LauncherActivity leaves
    // InstallSource.id unchanged.
    Robolectric.buildActivity(LauncherActivity.class, new Intent(app, LauncherActivity.class)
        .putExtra("installationId", System.getProperty("installationId"))).setup();
    // Waits for the send queued on the work thread, so the printout shows its outcome.
    ActivationJobTest.drain();
    System.out.println("activation_v1: "
        + app.getSharedPreferences("activation_v1", Context.MODE_PRIVATE).getAll());
  }
}
