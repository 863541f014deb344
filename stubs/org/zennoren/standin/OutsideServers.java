/*
 * Runs all the outside hosts on one HTTPS server bound to the loopback address and picks each
 * handler by the request's Host header, unlike the real services, which each run on their own
 * public hosts.
 */
package org.zennoren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the outside servers the plug-in calls (abuse.ch feeds, GreyNoise, Okta, Microsoft,
 * Google). One HTTPS server on 127.0.0.1 answers, for each outside host name, only the calls the
 * project makes, computed from the data files it is given and from the request. It writes a
 * self-signed certificate for every name in the hosts file and a trust store beside it; a JVM
 * reaches it with -Djdk.net.hosts.file=HOSTS_FILE and -Djavax.net.ssl.trustStore=TRUST_STORE.
 */
public class OutsideServers implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(OutsideServers.class);
    public static final String STORE_PASSWORD = "changeit";
    public static final Path HOSTS_FILE = Paths.get("stubs", "data", "hosts");
    public static final Path TRUST_STORE = Paths.get("target", "standin", "truststore.p12");

    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private HttpsServer server;

    /**
     * Serves every outside host on 127.0.0.1:443 from the example data in DATA_DIR (a copy of
     * stubs/data) and the BigQuery tables in TABLES_DIR; the Google service account's credentials
     * are written to DATA_DIR/google-credentials.json when missing. The served in-memory LDAP
     * server holds the entries of LDIF_FILE under dc=example,dc=com on 127.0.0.1:3389.
     */
    public static void main(String[] args) throws Exception {
        final Path data = Paths.get(args[0]);
        final Path credentials = data.resolve("google-credentials.json");
        if (!Files.exists(credentials)) {
            GoogleOAuthApi.writeCredentials(credentials);
        }
        final GoogleOAuthApi oauth = new GoogleOAuthApi(credentials);
        final MicrosoftLogin login = new MicrosoftLogin("example-tenant", "example-client", "example-secret");
        new OutsideServers()
                .register(AbuseChFeeds.THREATFOX_HOST, new AbuseChFeeds(AbuseChFeeds.THREATFOX_PATH, data.resolve("abusech/threatfox-full.csv")))
                .register(AbuseChFeeds.URLHAUS_HOST, new AbuseChFeeds(AbuseChFeeds.URLHAUS_PATH, data.resolve("abusech/urlhaus.csv")))
                .register("api.greynoise.io", new GreyNoiseApi(data.resolve("greynoise-ips.json"), "example-key"))
                .register("okta.standin.test", new OktaApi(data.resolve("okta-events.json"), "example-okta-key", 2))
                .register("login.microsoftonline.com", login)
                .register("manage.office.com", new O365ManagementApi(data.resolve("o365-records.json"), login, 2))
                .register("oauth2.googleapis.com", oauth)
                .register("bigquery.googleapis.com", new BigQueryApi(Paths.get(args[1]), oauth))
                .start(443);
        final InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 3389, null));
        final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
        ldap.importFromLDIF(true, args[2]);
        ldap.startListening();
    }

    /**
     * Answers the calls for one outside host name.
     */
    public OutsideServers register(String hostName, HttpHandler handler) {
        handlers.put(hostName.toLowerCase(Locale.ENGLISH), handler);
        return this;
    }

    public OutsideServers start(int port) throws Exception {
        final Path keyStore = TRUST_STORE.resolveSibling("keystore.p12");
        if (!Files.exists(keyStore)) {
            writeCertificate(keyStore);
        }
        final KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
        LOG.info("Outside-server stand-in listening on 127.0.0.1:{} for {}", port(), handlers.keySet());
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        final String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                .replaceFirst(":\\d+$", "").toLowerCase(Locale.ENGLISH);
        final HttpHandler handler = handlers.get(host);
        try {
            if (handler == null) {
                respond(exchange, 404, "text/plain", ("No stand-in for host " + host).getBytes());
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            LOG.error("Stand-in for [{}] failed on {}", host, exchange.getRequestURI(), e);
            respond(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            exchange.close();
        }
    }

    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * A self-signed certificate naming every host of the hosts file, and a trust store holding it.
     */
    private static void writeCertificate(Path keyStore) throws Exception {
        Files.createDirectories(keyStore.getParent());
        final String names = Files.readAllLines(HOSTS_FILE).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> "dns:" + line.split("\\s+")[1])
                .collect(Collectors.joining(","));
        final Path certificate = keyStore.resolveSibling("standin.cer");
        // The certificate is self-signed and names every host in one subject-alternative-name
        // list. The real services present certificates that chain to a public certificate
        // authority. A client JVM therefore accepts this server only when TRUST_STORE is set as
        // its trust store.
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=outside-server stand-in", "-ext", "SAN=" + names + ",ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD);
        keytool("-exportcert", "-alias", "standin", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD,
                "-file", certificate.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", certificate.toString(),
                "-storetype", "PKCS12", "-keystore", TRUST_STORE.toString(), "-storepass", STORE_PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        final List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }
}
