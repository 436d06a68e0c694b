/*
 * Runs the launcher, the upgrade broadcast, the job and post under Robolectric against an HTTPS
 * server in the same process. serve starts that server once, and its handler appends each
 * request's path and body to received and answers with the shared code and reply. reset runs
 * before every test: it restores those fields, clears ActivationJob's finished flag and points the
 * hosts meta-data at localhost:1 and then the server. Sends happen on ActivationJob's work
 * executor, so each test calls drain before checking received.
 */
package local.test.fiftyone.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.*;
import android.os.Looper;
import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class ActivationJobTest {
  static final String OK = "{\"data\":{\"accepted\":true}}";
  static final List<String> received = new CopyOnWriteArrayList<>();
  static volatile int code;
  static volatile String reply;
  static String host;
  Context app;

  /**
   * keytool writes a fresh EC key pair for localhost into a temporary PKCS12 file, which serves as
   * both the server's key store and the client's trust store.
   */
  static void serve() throws Exception {
    var store = Files.createTempDirectory("tls").resolve("host.p12").toString();
    new ProcessBuilder("keytool", "-genkeypair", "-keystore", store, "-storepass", "changeit",
        "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost").start().waitFor();
    // post keeps the default trust, so the certificate goes in the trust store.
    System.setProperty("javax.net.ssl.trustStore", store);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    var keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(KeyStore.getInstance(new java.io.File(store), "changeit".toCharArray()),
        "changeit".toCharArray());
    var tls = SSLContext.getInstance("TLS", SSLContext.getDefault().getProvider());
    tls.init(keys.getKeyManagers(), null, null);
    // Port 0 lets the system pick a free port, and host records the one chosen.
    var server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestURI().getPath() + " "
          + new String(exchange.getRequestBody().readAllBytes()));
      // code and reply are read on each request, so a test changes the answer by setting them
      // before it sends.
      exchange.sendResponseHeaders(code, reply.length());
      exchange.getResponseBody().write(reply.getBytes());
      exchange.close();
    });
    server.start();
    host = "localhost:" + server.getAddress().getPort();
  }

  /** Waits until the work thread has run everything queued so far. */
  static void drain() throws Exception {
    var work = ActivationJob.class.getDeclaredField("WORK");
    work.setAccessible(true);
    ((ExecutorService) work.get(null)).submit(() -> {}).get();
  }

  @Before
  public void reset() throws Exception {
    // Started once Robolectric has put its TLS provider first, so client and server share it.
    if (host == null) serve();
    // The class stays loaded between tests.
    var finished = ActivationJob.class.getDeclaredField("finished");
    finished.setAccessible(true);
    finished.setBoolean(null, false);
    received.clear();
    code = 200;
    reply = OK;
    app = RuntimeEnvironment.getApplication();
    hosts("localhost:1," + host);
  }

  void hosts(String value) {
    // Edits the meta-data Robolectric serves for this package, which Hosts.load reads, so the
    // value takes effect the next time load runs.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.putString("hosts", value);
  }

  @Test
  public void launchSendsActivationPastDeadHost() throws Exception {
    Robolectric.buildActivity(LauncherActivity.class,
        new Intent(app, LauncherActivity.class).putExtra("installationId", "i-7")).setup();
    drain();
    // Only one request arrives, because the attempt on localhost:1 never reaches the server, and
    // the body carries the installationId from the launch intent.
    assertEquals(List.of("/api/v1/app/activation "
        + "{\"installationId\":\"i-7\",\"build\":\"1.0\",\"kind\":\"new\"}"), received);
    assertEquals(Map.of("accepted", true),
        app.getSharedPreferences("activation_v1", Context.MODE_PRIVATE).getAll());
    assertNull(app.getSystemService(JobScheduler.class).getPendingJob(ActivationJob.JOB_ID));
  }

  @Test
  public void upgradeBroadcastSendsEvent() throws Exception {
    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    // Delivers the broadcast queued on the main looper, and drain then waits for any work it
    // queued.
    shadowOf(Looper.getMainLooper()).idle();
    drain();
    assertEquals(1, received.size());
    assertTrue(received.get(0).startsWith("/api/v1/app/upgrade {\"versionName\":\"1.0\""));
    assertFalse(UpgradeEvents.pending(app));
    // Activation is still outstanding.
    assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(ActivationJob.JOB_ID));
  }

  @Test
  public void jobRetriesDeclinedBodyThenFinishes() throws Exception {
    // The server is listed twice, so if a decline moved on to the next host, the first run would
    // record two requests.
    hosts(host + "," + host);
    code = 429;
    var job = Robolectric.buildService(ActivationJob.class).create().get();
    job.onStartJob(null);
    drain();
    // A decline stops at the first host and keeps the body for the retry.
    assertEquals(1, received.size());
    assertTrue(shadowOf(job).getIsRescheduleNeeded());
    code = 200;
    job.onStartJob(null);
    drain();
    // The retry sends a body identical to the declined one.
    assertEquals(received.get(0), received.get(1));
    assertFalse(shadowOf(job).getIsRescheduleNeeded());
    assertTrue(app.getSharedPreferences("activation_v1", Context.MODE_PRIVATE)
        .getBoolean("accepted", false));
  }

  @Test
  public void postAcceptsOnlyBooleanTrueFrom200() throws Exception {
    // Each row is a status, a reply and the expected result; a quoted "true", a reply padded with
    // 4096 spaces, and any status but 200 all give false.
    for (var row : new Object[][] {{200, OK, true}, {200, OK.replace("true", "\"true\""), false},
        {200, OK + " ".repeat(4096), false}, {422, OK, false}, {429, OK, false}}) {
      code = (int) row[0];
      reply = (String) row[1];
      assertEquals(row[2], ActivationJob.post(host, "{}", "activation"));
    }
    code = 302;
    // A redirect status throws instead of returning false.
    assertThrows(Exception.class, () -> ActivationJob.post(host, "{}", "activation"));
  }
}
