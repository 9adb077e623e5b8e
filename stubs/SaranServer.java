// Stand-in for the app's report host (https://app.dojo-sample.example/), which can't be had here.
// Start: java stubs/SaranServer.java <keystore.p12> <reports file>   (binds 127.0.0.1:443, needs root)
// The keystore (password "changeit") holds the host's key; the build makes it as target/saran.p12.
// A POST with a body appends the body as one line to the reports file and answers {"ok":true}.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SaranServer {
  public static void main(String[] args) throws Exception {
    char[] pass = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0])) { keys.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    Path reports = Path.of(args[1]);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      int code = 200;
      if (!"POST".equals(ex.getRequestMethod())) code = 405;
      else if (body.isEmpty()) code = 400;
      else Files.writeString(reports, body.replaceAll("[\r\n]+", " ") + "\n", StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      byte[] reply = (code == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(code, reply.length);
      try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
    });
    server.start();
    System.out.println("SaranServer: https://app.dojo-sample.example/ on 127.0.0.1:443, reports to " + reports);
  }
}
