/*
 * Checks the bridge's httpGet and httpTake pair against QuoteServer, a local TLS server started
 * once for the class from the trust store and prices file named by system properties. The https
 * proxy properties route the app's HTTPS requests through that server. httpGet(id, url) answers
 * later by running a __mhfHttp(id, code, body) script on the page, which awaitScript waits for;
 * httpTake(id) then returns the stored result once as JSON with code and body.
 */
package com.zalvarex.mahfazati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import quotes.QuoteServer;

/** The price look-up through the Bridge, answered by the stand-in quote server in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.ScriptLog.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS, which the run's trust store setting points at the stand-in
public class PriceTest {
    private static final String CHART = "https://query1.finance.yahoo.com/v8/finance/chart/";
    private static QuoteServer server;
    private AppHarness app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new QuoteServer(Path.of(System.getProperty("javax.net.ssl.trustStore")), "changeit",
                Path.of(System.getProperty("quotes.prices")));
        // The proxy settings are JVM-wide and stay set for every test in the class, until the
        // server is closed.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void openPage() throws Exception {
        app = new AppHarness(AppHarness.launcher());
        app.load(AppHarness.PAGE);
    }

    @Test
    public void knownSymbolIsPushedToThePageAndTakenOnce() throws Exception {
        // The symbol's 27.85 price comes from the prices file the server reads.
        app.call("httpGet", "q1", CHART + "2222.SR");
        String pushed = app.awaitScript("__mhfHttp(\"q1\"");
        assertNotNull(pushed);
        assertTrue(pushed, pushed.contains("\"q1\",200,") && pushed.contains("27.85"));
        JSONObject taken = new JSONObject((String) app.call("httpTake", "q1"));
        assertEquals(200, taken.getInt("code"));
        JSONObject meta = new JSONObject(taken.getString("body"))
                .getJSONObject("chart").getJSONArray("result").getJSONObject(0).getJSONObject("meta");
        assertEquals(27.85, meta.getDouble("regularMarketPrice"), 0);
        assertEquals("SAR", meta.getString("currency"));
        // A second take of the same id gets an empty string: each result is handed over once.
        assertEquals("", app.call("httpTake", "q1"));
    }

    @Test
    public void unknownSymbolGivesTheServersNotFound() throws Exception {
        app.call("httpGet", "q2", CHART + "NOPE");
        assertNotNull(app.awaitScript("__mhfHttp(\"q2\""));
        JSONObject taken = new JSONObject((String) app.call("httpTake", "q2"));
        assertEquals(404, taken.getInt("code"));
        assertTrue(taken.getString("body").contains("Not Found"));
    }

    /**
     * Another host and plain http never reach the server: both still get a pushed result, with
     * code 0 and an empty body.
     */
    @Test
    public void otherHostsAndPlainHttpFailWithCodeZero() throws Exception {
        app.call("httpGet", "h1", "https://example.com/v8/finance/chart/AAPL");
        app.call("httpGet", "h2", "http://query1.finance.yahoo.com/v8/finance/chart/AAPL");
        assertTrue(app.awaitScript("__mhfHttp(\"h1\"").contains("\"h1\",0,\"\""));
        assertTrue(app.awaitScript("__mhfHttp(\"h2\"").contains("\"h2\",0,\"\""));
        assertEquals("{\"code\":0,\"body\":\"\"}", app.call("httpTake", "h2"));
    }

    @Test
    public void aPageThatIsNotTheBundledOneGetsNothing() throws Exception {
        app.load("https://claude.ai/chat");
        app.call("httpGet", "x1", CHART + "AAPL");
        // The sleep and idle give any request time to finish; after loading a foreign page no
        // result is pushed or stored.
        Thread.sleep(300);
        AppHarness.idle(10);
        assertTrue(app.scripts().stream().noneMatch(s -> s.contains("__mhfHttp(\"x1\"")));
        assertEquals("", app.call("httpTake", "x1"));
    }
}
