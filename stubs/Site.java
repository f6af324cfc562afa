import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's site (server.url, https://site.example), which cannot be had here: an
 * HTTPS server on this machine that serves the files under stubs/site with their content types
 * and answers 404 for anything else. Its certificate is self-signed (stubs/site.p12, made by
 * tools/site.sh, which starts and stops it). Run from the project: java stubs/Site.java [port]
 */
public class Site {

    public static void main(String[] args) throws Exception {
        Path root = Path.of("stubs/site").toAbsolutePath().normalize();
        char[] pass = "stubsite".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/site.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            boolean found = "GET".equals(ex.getRequestMethod()) && file.startsWith(root)
                && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "not found\n".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", found ? type(file) : "text/plain");
            ex.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static String type(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".json")) return "application/json";
        return "application/octet-stream";
    }
}
