/*
 * STAND-IN for an outside service: the one-time-code mail endpoint that the app lock's reset
 * (OneTimeCodeDialogFragment through app.util.HttpFormPoster) posts its forms to. It is not the
 * vendor's server and mails nothing: it is a small local HTTP form endpoint that answers the two
 * posts the app makes and records the code it would have mailed.
 *
 * The app posts two url-encoded forms whose field names are hidden (they arrive empty), so the
 * values are read by position:
 *   1. to the endpoint URL: [package name, "1"]; the answer is the URL to post the code to
 *      (here: <endpoint>/send).
 *   2. to that URL: [package name, send-code key, code, user-email key, email address]; the answer
 *      "success" means the mail went out.
 *
 * Point the app at it with the setting HttpFormPoster.ENDPOINT_SETTING (a system property):
 *   OneTimeCodeMailServer server = OneTimeCodeMailServer.start();
 *   System.setProperty(HttpFormPoster.ENDPOINT_SETTING, server.getEndpointUrl());
 */
package stubs.mail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OneTimeCodeMailServer {

    /** A mail the stand-in would have sent. */
    public static final class SentCode {
        public final String packageName;
        public final String code;
        public final String email;

        SentCode(String packageName, String code, String email) {
            this.packageName = packageName;
            this.code = code;
            this.email = email;
        }
    }

    private final HttpServer server;
    private final List<SentCode> sentCodes = Collections.synchronizedList(new ArrayList<SentCode>());
    private volatile boolean failing;

    private OneTimeCodeMailServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the endpoint on a free local port. */
    public static OneTimeCodeMailServer start() throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final OneTimeCodeMailServer stub = new OneTimeCodeMailServer(httpServer);
        httpServer.createContext("/", exchange -> stub.handle(exchange));
        httpServer.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL the app posts its first form to. */
    public String getEndpointUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** When set, the send step answers with an error instead of "success". */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public List<SentCode> getSentCodes() {
        synchronized (sentCodes) {
            return new ArrayList<>(sentCodes);
        }
    }

    /** The code of the last mail, or null when none was sent. */
    public String getLastCode() {
        synchronized (sentCodes) {
            return sentCodes.isEmpty() ? null : sentCodes.get(sentCodes.size() - 1).code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "");
                return;
            }
            List<String> values = readFormValues(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if ("/send".equals(path)) {
                if (failing || values.size() < 5) {
                    respond(exchange, 200, "error");
                } else {
                    sentCodes.add(new SentCode(values.get(0), values.get(2), values.get(4)));
                    respond(exchange, 200, "success");
                }
            } else if (values.size() >= 2) {
                respond(exchange, 200, getEndpointUrl() + "send");
            } else {
                respond(exchange, 400, "");
            }
        } finally {
            exchange.close();
        }
    }

    private static List<String> readFormValues(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        List<String> values = new ArrayList<>();
        if (body.isEmpty()) {
            return values;
        }
        for (String pair : body.split("&", -1)) {
            int eq = pair.indexOf('=');
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            values.add(URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
