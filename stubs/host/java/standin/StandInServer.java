package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the SDK posts to (config, passport, payment verification), which are
 * not rebuilt: one HTTPS server on 127.0.0.1:443. The host names are read at run time from the
 * code's own URL constants, written to the hosts file that -Djdk.net.hosts.file names and into a
 * self-signed certificate, which goes into the trust store that -Djavax.net.ssl.trustStore names.
 * Each service answers by path.
 */
public final class StandInServer {
    private static final String PASSWORD = "standin";

    /** A service answers one POSTed form with the body to send back. */
    public interface Service {
        String answer(Map<String, String> form) throws Exception;
    }

    private static final Map<String, Service> services = new HashMap<>();
    private static HttpsServer server;

    private StandInServer() {
    }

    /** Starts the server once; later calls only return. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        File dir = new File(System.getProperty("standin.dir", "target/standin"));
        dir.mkdirs();
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add(hostOf("com.obterex.account.FPAConfigHelper", "CONFIG_URL"));
        hosts.add(hostOf("com.obterex.account.FPAHttpProxy$PassportSubmitTask", "PASSPORT_URL"));
        hosts.add(hostOf("com.obterex.account.Passport", "PASSPORT_URL"));
        hosts.remove(null);
        hosts.add("localhost");

        StringBuilder hostsFile = new StringBuilder();
        StringBuilder san = new StringBuilder("ip:127.0.0.1");
        for (String host : hosts) {
            hostsFile.append("127.0.0.1 ").append(host).append('\n');
            san.append(",dns:").append(host);
        }
        Files.write(new File(dir, "hosts").toPath(), hostsFile.toString().getBytes(StandardCharsets.UTF_8));

        File keys = new File(dir, "server.p12");
        keys.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=standin", "-ext", "SAN=" + san)
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", keyStore.getCertificate("server"));
        try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) {
            trust.store(out, PASSWORD.toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                respond(exchange);
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        server = https;
    }

    /** Serves a path (such as "/getconfig") with a service. */
    public static synchronized void serve(String path, Service service) {
        services.put(path, service);
    }

    /** The host of a URL constant of the project's code, or null when the class is not built. */
    public static String hostOf(String className, String field) {
        return URI.create(constant(className, field)).getHost();
    }

    /** The path of a URL constant of the project's code. */
    public static String pathOf(String className, String field) {
        return URI.create(constant(className, field)).getPath();
    }

    private static String constant(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return (String) f.get(null);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }

    private static void respond(HttpExchange exchange) {
        try {
            Service service;
            synchronized (StandInServer.class) {
                service = services.get(exchange.getRequestURI().getPath());
            }
            byte[] body = service == null ? new byte[0]
                    : service.answer(parseForm(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(service == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                exchange.getResponseBody().write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        Map<String, String> form = new HashMap<>();
        for (String pair : buffer.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
