/*
 * Stand-in for the document server that DocumentUrlProvider talks to, which is not part of this
 * project. Run: java stubs/DocumentServer.java DIR PORT (bound to 127.0.0.1).
 * GET /name answers the bytes of DIR/name (404 when missing); POST /name takes a form body and
 * stores the Base64-decoded value of its last parameter as DIR/name.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

public class DocumentServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                File file = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                    String last = body.substring(body.lastIndexOf('&') + 1);
                    String value = URLDecoder.decode(last.substring(last.indexOf('=') + 1), "UTF-8");
                    Files.write(file.toPath(), Base64.getMimeDecoder().decode(value));
                    answer(exchange, 200, new byte[0]);
                } else if (file.isFile()) {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    answer(exchange, 404, ("No " + file.getName()).getBytes("UTF-8"));
                }
            } catch (Exception e) {
                answer(exchange, 500, ("Error: " + e).getBytes("UTF-8"));
            }
        });
        server.start();
        System.out.println("DocumentServer serving " + dir.getAbsolutePath() + " on http://127.0.0.1:" + args[1] + "/");
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
