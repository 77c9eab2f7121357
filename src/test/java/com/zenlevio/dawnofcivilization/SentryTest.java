/*
 * Runs the Sentry crash reporting code against a local HTTPS server and checks the requests it
 * sends. The first test's setup generates a self-signed key with keytool and starts an HttpsServer
 * with it on a free loopback port. It also points the default HttpsURLConnection socket factory at
 * a context that trusts only that key; the class teardown stops the server and restores the
 * factory. Every request the server handles goes onto a shared queue, and the helpers configure
 * Sentry through Start.call, report an error, then take the next recorded request. The tests cover
 * the auth header and event fields, skipped sends, level names and parsing of partial error text.
 */
package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Sentry events POSTed over HTTPS to a server on 127.0.0.1 with a key made here. */
@RunWith(RobolectricTestRunner.class)
public class SentryTest {
    /**
     * The text holds backslash-r-backslash-n as two-character sequences, not carriage returns; the
     * blank line after the header and the first double quote are the points
     * errorTextWithMissingMarkers cuts at.
     */
    private static final String ERROR = "############\\r\\nERROR in\\r\\naction number 1\\r\\nof  Step Event0\\r\\n"
            + "for object obj_player:\\r\\n\\r\\nVariable obj_player.hp not set.\"\\r\\n\"gml_Object_obj_player_Step_0 (line 12)\"\\r\\n\"";
    /**
     * One entry per handled request, holding method and URI, Content-Type, X-Sentry-Auth and the
     * UTF-8 body in that order; it is static so it outlives each test and is cleared in start.
     */
    private static final LinkedBlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    private static HttpsServer server;
    private static SSLSocketFactory before;
    private static File keys;

    /** Made in the test's environment, where Robolectric has put Conscrypt first among providers. */
    private static void serve() throws Exception {
        keys = new File(Files.createTempDirectory("sentry").toFile(), "keys.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "local", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // A nonzero keytool exit fails setup here, before loading a store file that may not exist.
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext serverSide = SSLContext.getInstance("TLS");
        serverSide.init(km.getKeyManagers(), null, null);
        // The client context trusts only the generated certificate, because its trust managers
        // come from the same store that gives the server its key.
        SSLContext clientSide = SSLContext.getInstance("TLS");
        clientSide.init(null, tm.getTrustManagers(), null);
        // Saved so stop can put back the factory the rest of the JVM was using.
        before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());

        // Port 0 lets the system pick a free port; init and the ping test read it back from
        // getAddress.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSide));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("X-Sentry-Auth"), new String(body, StandardCharsets.UTF_8)});
            // A length of 2 matches the two-byte "{}" body written next; closing the exchange
            // finishes the response.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        server = null;
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
        keys.delete();
    }

    @Before
    public void start() throws Exception {
        // The server is made in the first test's setup rather than a class-level hook, so it is
        // built in the environment serve's comment describes; server stays non-null until stop, so
        // this runs once.
        if (server == null) serve();
        Start.launch();
        // Cleared after launch, so anything sent while launching cannot reach a test's poll.
        received.clear();
    }

    /**
     * keys is spliced between the endpoint and GM_runtime_version, so it must be empty or end with
     * a comma; quotes are escaped twice, once for the Java literal and once inside the quoted
     * command argument.
     */
    private static void init(String keys) throws Exception {
        Start.call("Sentry.ext_sentry_init \"{\\\"endpoint\\\":\\\"https://127.0.0.1:" + server.getAddress().getPort()
                + "/api/1/store/\\\"," + keys + "\\\"GM_runtime_version\\\":\\\"2023.8.2.152\\\",\\\"game_project_name\\\":\\\"dawn\\\","
                + "\\\"precomputeSdk\\\":{\\\"name\\\":\\\"sentry.gml\\\"},\\\"precomputeTags\\\":{\\\"os\\\":\\\"android\\\"},"
                + "\\\"precomputeExtra\\\":{\\\"room\\\":\\\"rm_town\\\"},\\\"precomputeContexts\\\":{\\\"device\\\":{}},"
                + "\\\"breadcrumbsList\\\":[{\\\"message\\\":\\\"room start\\\"}]}\"");
    }

    private static String[] capture(String text, int level) throws Exception {
        // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
        // quotes are not doubled again; the level follows as a separate argument.
        Start.call("Sentry.sentry_capture_exception \"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\" " + level);
        // poll returns at once, giving null when the server recorded nothing, which
        // noEndpointOrKeySendsNothing checks for.
        return received.poll();
    }

    private static JSONObject exception(String text, int level) throws Exception {
        JSONObject event = new JSONObject(capture(text, level)[3]);
        // Level 0 gives logger "0" and each positive level "1", checked on every call through this
        // helper.
        assertEquals(level > 0 ? "1" : "0", event.getString("logger"));
        return event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
    }

    @Test
    public void errorReportReachesEndpointWithInitVersion() throws Exception {
        init("\\\"dsnPublicKey\\\":\\\"pub1\\\",\\\"dsnSecretKey\\\":\\\"sec2\\\",");
        String[] request = capture(ERROR, 1);
        assertEquals("POST /api/1/store/", request[0]);
        assertEquals("application/json", request[1]);
        // sentry_client joins game_project_name and GM_runtime_version from init, giving
        // dawn/2023.8.2.152; the timestamp may be any digits.
        assertTrue(request[2], request[2].matches("Sentry sentry_version=7, sentry_client=dawn/2023\\.8\\.2\\.152, "
                + "sentry_timestamp=\\d+, sentry_key=pub1, sentry_secret=sec2"));
        JSONObject event = new JSONObject(request[3]);
        assertEquals("2023.8.2.152", event.getString("release"));
        // The event id must be the UUID that Sentry kept as lastUuid4 for this report.
        assertEquals(Sentry.lastUuid4, event.getString("event_id"));
        assertEquals("other", event.getString("platform"));
        assertEquals("error", event.getString("level"));
        assertEquals("sentry.gml", event.getJSONObject("sdk").getString("name"));
        assertEquals("android", event.getJSONObject("tags").getString("os"));
        assertEquals("rm_town", event.getJSONObject("extra").getString("room"));
        assertEquals(0, event.getJSONObject("contexts").getJSONObject("vars").length());
        assertEquals("room start", event.getJSONObject("breadcrumbs").getJSONArray("values").getJSONObject(0).getString("message"));
        JSONObject exception = event.getJSONObject("exception").getJSONArray("values").getJSONObject(0);
        assertTrue(exception.getString("type"), exception.getString("type").contains("ERROR"));
        assertTrue(exception.getString("module"), exception.getString("module").contains("for object obj_player"));
        assertTrue(exception.getString("value"), exception.getString("value").contains("Variable obj_player.hp not set."));
        assertTrue(exception.getString("value").endsWith(ERROR));
    }

    @Test
    public void aRequestWithoutBodyGoesWithItsOwnMethod() throws Exception {
        // The body argument is empty, and the request must still arrive as a GET with its own
        // path; it is read from the queue only after Start.settle.
        new HttpRequest("https://127.0.0.1:" + server.getAddress().getPort() + "/ping", "GET", "{}", "");
        Start.settle();
        assertEquals("GET /ping", received.poll()[0]);
    }

    @Test
    public void noEndpointOrKeySendsNothing() throws Exception {
        // With the endpoint null but a key set, clearing lastUuid4 first lets its staying null
        // show that no event was built.
        Sentry.endpoint = null;
        Sentry.dsnPublicKey = "pub1";
        Sentry.lastUuid4 = null;
        capture(ERROR, 1);
        assertNull(Sentry.lastUuid4);
        Sentry.dsnPublicKey = null;
        init(""); // no dsnPublicKey: the endpoint is set, the key stays unset
        assertNull(capture(ERROR, 1));
        assertNull(Sentry.lastUuid4);
    }

    @Test
    public void levelNames() throws Exception {
        // Levels 0 to 4 map to fatal through debug; 5 and -1, outside that range, both give an
        // empty name.
        String[] names = {"fatal", "error", "warning", "info", "debug", "", ""};
        int[] levels = {0, 1, 2, 3, 4, 5, -1};
        for (int i = 0; i < levels.length; i++) assertEquals(names[i], Start.call("Sentry.getLevel " + levels[i]));
    }

    @Test
    public void errorTextWithMissingMarkers() throws Exception {
        init("\\\"dsnPublicKey\\\":\\\"pub1\\\",\\\"dsnSecretKey\\\":\\\"sec2\\\",");
        String plain = "Variable hp not set";
        JSONObject unparsed = exception(plain, 0);
        assertEquals("ERROR (UNPARSED)", unparsed.getString("type"));
        assertEquals("", unparsed.getString("module"));
        // With no markers, type falls back to ERROR (UNPARSED) and module is empty; value is two
        // CRLFs, the module, two more CRLFs, then the whole text, so here four CRLFs precede the
        // text.
        assertEquals("\r\n\r\n\r\n\r\n" + plain, unparsed.getString("value"));

        // Cuts at the first blank line, so the text ends at Step Event0: the ERROR header remains,
        // but nothing names the object.
        String noName = ERROR.substring(0, ERROR.indexOf("\\r\\n\\r\\n"));
        JSONObject typeOnly = exception(noName, 1);
        assertTrue(typeOnly.getString("type").contains("ERROR"));
        assertEquals("", typeOnly.getString("module"));
        assertEquals("\r\n\r\n\r\n\r\n" + noName, typeOnly.getString("value"));

        // Cuts at the first double quote, keeping the object line and the message but dropping the
        // quoted location.
        String noMessage = ERROR.substring(0, ERROR.indexOf('"'));
        JSONObject named = exception(noMessage, 1);
        assertTrue(named.getString("module").contains("for object obj_player"));
        // The same value layout, now with the parsed module between the CRLF pairs; in all three
        // cases the raw text is appended whole.
        assertEquals("\r\n\r\n" + named.getString("module") + "\r\n\r\n" + noMessage, named.getString("value"));
    }
}
