package kz.welvolin.tv.play;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The channel's EPG endpoint for tests: answers every request on 127.0.0.1 with the reply set
 * last, and points epg.url at itself.
 */
final class EpgTestServer implements AutoCloseable {
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private volatile int code;
    private volatile byte[] body;

    EpgTestServer() throws IOException {
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("epg.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/epg");
    }

    /** Single quotes in the body become double quotes, so JSON reads plainly in the tests. */
    void reply(int code, String body) {
        this.code = code;
        this.body = body.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
