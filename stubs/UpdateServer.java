package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's update and statistics server (https://updates.example), run as its own
 * process on 127.0.0.1:443 with the self-signed certificate in stubs/. It serves one release,
 * computed from the APK it is given, and records each usage event as a line of the usage log.
 *
 * <p>java stubs/UpdateServer.java USAGE_LOG [APK VERSION_CODE VERSION_NAME MIN_SDK]
 *
 * <p>It prints "ready" once it listens, and exits when its standard input closes.
 */
public final class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path usage = Path.of(args[0]);
        byte[] apk = args.length > 1 ? Files.readAllBytes(Path.of(args[1])) : null;
        String file = "/files/y1-studio-demo.apk";
        String release = apk == null ? "{\"available\":false}"
                : "{\"available\":true,\"versionCode\":" + Long.parseLong(args[2])
                + ",\"versionName\":\"" + args[3] + "\",\"minSdk\":" + Integer.parseInt(args[4])
                + ",\"size\":" + apk.length + ",\"sha256\":\""
                + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk))
                + "\",\"url\":\"https://updates.example" + file + "\"}";

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/updates-server.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/demo/release", exchange ->
                answer(exchange, 200, "application/json", release.getBytes(StandardCharsets.UTF_8)));
        server.createContext(file, exchange -> {
            if (apk == null) answer(exchange, 404, "text/plain", new byte[0]);
            else answer(exchange, 200, "application/vnd.android.package-archive", apk);
        });
        server.createContext("/api/demo/usage", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (UpdateServer.class) {
                Files.writeString(usage, event.replace('\n', ' ') + "\n", StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
            }
            answer(exchange, 200, "application/json", "{\"recorded\":true}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("ready");
        System.out.flush();
        while (System.in.read() != -1) { }
        server.stop(0);
    }

    /** Starts the server as its own process from the project folder, once it listens. */
    public static Process start(Path usage, String... release) throws IOException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/UpdateServer.java", usage.toString()));
        command.addAll(List.of(release));
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(
                new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (!"ready".equals(line)) {
            server.destroy();
            throw new IOException("Update server did not start: " + line);
        }
        return server;
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
