/*
 * Stand-in for Radar's config server, for trying the SDK on this machine.
 * java stubs/ConfigServer.java PORT DIR
 * GET /config?appId=X answers with DIR/X.json, 404 when there is none.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        final File dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/config", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            File file = query != null && query.startsWith("appId=") ? new File(dir, query.substring(6) + ".json") : null;
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("config server on http://127.0.0.1:" + args[0] + " serving " + dir);
    }
}
