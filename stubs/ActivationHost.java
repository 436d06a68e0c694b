/*
 * Stand-in for the activation host, which can't be had here: HTTPS on localhost:8443 that checks
 * each body, prints and appends accepted ones to stubs/data/accepted.jsonl, and answers as post
 * expects.
 */
import com.sun.net.httpserver.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.Pattern;
import javax.net.ssl.*;

public class ActivationHost {
  // The fields the app sends; one missing or empty gives 422.
  static final Map<String, List<String>> FIELDS = Map.of(
      "/api/v1/app/activation", List.of("installationId", "build", "kind"),
      "/api/v1/app/upgrade", List.of("versionName", "lastUpdateTime"));

  public static void main(String[] args) throws Exception {
    var data = Files.createDirectories(Path.of("stubs/data"));
    var store = data.resolve("host.p12");
    // A new key pair each start, so no private key is committed.
    Files.deleteIfExists(store);
    if (new ProcessBuilder("keytool", "-genkeypair", "-keystore", store.toString(), "-storepass",
        "changeit", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "san=dns:localhost")
        .inheritIO().start().waitFor() != 0) throw new Exception("keytool failed");
    var keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(KeyStore.getInstance(store.toFile(), "changeit".toCharArray()), "changeit".toCharArray());
    var tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    var server = HttpsServer.create(new java.net.InetSocketAddress("localhost", 8443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      var body = new String(exchange.getRequestBody().readAllBytes());
      var path = exchange.getRequestURI().getPath();
      var fields = FIELDS.get(path);
      // A non-empty string or a number.
      var code = fields == null || !exchange.getRequestMethod().equals("POST") ? 404
          : fields.stream().allMatch(field -> Pattern.compile(
              "\"" + field + "\"\\s*:\\s*(\"[^\"]|-?\\d)").matcher(body).find()) ? 200 : 422;
      if (code == 200) {
        System.out.println("accepted " + path + " " + body);
        Files.writeString(data.resolve("accepted.jsonl"), body + "\n",
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      }
      var reply = ("{\"data\":{\"accepted\":" + (code == 200) + "}}").getBytes();
      exchange.sendResponseHeaders(code, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    System.out.println("activation host on https://localhost:8443, trust store " + store);
  }
}
