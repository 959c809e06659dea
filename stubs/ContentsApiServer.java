/*
 * Stand-in for the contents API, which can't be had here: a small working replacement on the
 * JDK's HTTP server. Run: java stubs/ContentsApiServer.java PORT FOLDER
 *
 * POST /prod/contents/update answers from the zips in FOLDER named VERSION.zip: LatestVersion is
 * the highest VERSION there (0 when there is none); ContentsUrl, http://127.0.0.1:PORT/contents/VERSION.zip,
 * only when the request's ContentsUrlRequired is true; ForceUpdate and SilentUpdate false.
 * GET /contents/VERSION.zip serves that file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ContentsApiServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/prod/contents/update", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            long latest = 0;
            String[] names = folder.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.matches("\\d+\\.zip")) {
                    latest = Math.max(latest, Long.parseLong(name.substring(0, name.length() - 4)));
                }
            }
            String contentsUrl = request.matches("(?s).*\"ContentsUrlRequired\"\\s*:\\s*true.*") && latest > 0
                    ? ",\"ContentsUrl\":\"http://127.0.0.1:" + port + "/contents/" + latest + ".zip\"" : "";
            send(exchange, 200, ("{\"LatestVersion\":" + latest + contentsUrl
                    + ",\"ForceUpdate\":false,\"SilentUpdate\":false}").getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/contents/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/contents/".length());
            File zip = new File(folder, name);
            if (name.matches("\\d+\\.zip") && zip.isFile()) {
                send(exchange, 200, Files.readAllBytes(zip.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });

        server.start();
        System.out.println("Contents API stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
