/*
 * Stand-in for the quote server that Bridge.httpGet reaches (query1/query2.finance.yahoo.com),
 * which these machines cannot reach. It listens on 127.0.0.1 as the JVM's https proxy
 * (https.proxyHost / https.proxyPort): it accepts CONNECT for those two hosts only, answers over
 * TLS with the certificate that the build makes with keytool (target/quotes.p12, also the run's
 * trust store), and serves GET /v8/finance/chart/{symbol} from the price table in stubs/prices.csv.
 */
package quotes;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class QuoteServer implements AutoCloseable {
    private static final List<String> HOSTS = List.of("query1.finance.yahoo.com", "query2.finance.yahoo.com");
    private static final String CHART = "/v8/finance/chart/";

    private final ServerSocket server;
    private final SSLContext tls;
    private final Map<String, String[]> prices = new HashMap<>();

    /** Starts on a free loopback port with the given key store and price table (symbol,price,currency). */
    public QuoteServer(Path keyStore, String password, Path priceTable) throws Exception {
        for (String line : Files.readAllLines(priceTable, StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (f.length == 3 && !f[0].equals("symbol")) prices.put(f[0].trim().toUpperCase(), f);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) { ks.load(in, password.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "quote-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() { return server.getLocalPort(); }

    @Override
    public void close() throws Exception { server.close(); }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "quote-conn");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket plain = s) {
            // The proxy's part: only a CONNECT to one of the two quote hosts is let through.
            String[] req = head(plain.getInputStream());
            String host = req.length > 1 ? req[1].replaceFirst(":\\d+$", "") : "";
            OutputStream out = plain.getOutputStream();
            if (!"CONNECT".equals(req[0]) || !HOSTS.contains(host)) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // The server's part, over TLS inside the tunnel.
            try (SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), false)) {
                ssl.setUseClientMode(false);
                String[] get = head(ssl.getInputStream());
                String path = get.length > 1 ? get[1].split("\\?")[0] : "";
                String symbol = path.startsWith(CHART)
                        ? URLDecoder.decode(path.substring(CHART.length()), StandardCharsets.UTF_8).toUpperCase() : "";
                String[] row = "GET".equals(get[0]) ? prices.get(symbol) : null;
                int code = row == null ? 404 : 200;
                String body = row == null
                        ? "{\"chart\":{\"result\":null,\"error\":{\"code\":\"Not Found\",\"description\":\"No data found, symbol may be delisted\"}}}"
                        : "{\"chart\":{\"result\":[{\"meta\":{\"symbol\":\"" + row[0].trim() + "\",\"regularMarketPrice\":"
                          + row[1].trim() + ",\"currency\":\"" + row[2].trim() + "\"}}],\"error\":null}}";
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                OutputStream o = ssl.getOutputStream();
                o.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json\r\n"
                        + "Content-Length: " + b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                o.write(b);
                o.flush();
            }
        } catch (Exception ignored) {
            // A dropped connection ends only that exchange.
        }
    }

    /** Reads a request line and its headers, byte by byte so nothing past them is taken; returns the request line's words. */
    private static String[] head(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            b.append((char) c);
            if (b.length() >= 4 && b.substring(b.length() - 4).equals("\r\n\r\n")) break;
        }
        return b.toString().split("\r\n")[0].split(" ");
    }
}
