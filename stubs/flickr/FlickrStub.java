// STAND-IN for the Flickr REST API (flickr.photos.search and the picture files); see below and README.
package flickr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the Flickr REST API, which this machine can't reach: a small local server for the
 * two calls MagicLockBackService makes, and no more.
 * - GET /services/rest/?method=flickr.photos.search&tags=T&format=json&nojsoncallback=1 answers
 *   with the pictures of the sub-folder T of the folder it is given; each picture's owner is its
 *   file name before '-', and its url_l points back at this server.
 * - GET /photos/T/NAME serves that file.
 * Start: java stubs/flickr/FlickrStub.java FOLDER [PORT]; it listens on 127.0.0.1 only.
 */
public class FlickrStub {
    private final File folder;
    private final HttpServer server;
    private final int stopAfter;
    private int served;

    /**
     * stopAfter > 0 makes the server stop, answering nothing more, once it has served that many
     * pictures, as a server that goes away part way through a download.
     */
    public FlickrStub(File folder, int port, int stopAfter) throws IOException {
        this.folder = folder;
        this.stopAfter = stopAfter;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/services/rest/", this::search);
        server.createContext("/photos/", this::photo);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String method = query.get("method");
        StringBuilder json = new StringBuilder();
        if (!"flickr.photos.search".equals(method)) {
            json.append("{\"stat\":\"fail\",\"code\":112,\"message\":")
                    .append(quote("Method \"" + method + "\" not found")).append('}');
        } else {
            String tag = query.getOrDefault("tags", "");
            String[] names = new File(folder, tag).list();
            names = names == null ? new String[0] : names;
            Arrays.sort(names);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/photos/";
            json.append("{\"photos\":{\"page\":1,\"pages\":1,\"perpage\":").append(names.length)
                    .append(",\"total\":").append(names.length).append(",\"photo\":[");
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                String owner = name.split("-")[0];
                json.append(i == 0 ? "{" : ",{")
                        .append("\"id\":").append(quote(name.replaceFirst("\\.[^.]*$", "")))
                        .append(",\"owner\":").append(quote(owner))
                        .append(",\"ownername\":").append(quote(owner))
                        .append(",\"title\":").append(quote(name))
                        .append(",\"url_l\":").append(quote(base + tag + "/" + name)).append('}');
            }
            json.append("]},\"stat\":\"ok\"}");
        }
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void photo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/photos/".length());
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            if (stopAfter > 0 && served++ >= stopAfter) {
                // gone: the request gets no answer, and the server stops
                exchange.close();
                new Thread(this::stop).start();
                return;
            }
        }
        send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        FlickrStub stub = new FlickrStub(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8765, 0);
        System.out.println("Flickr stand-in on http://127.0.0.1:" + stub.getPort() + "/services/rest/");
    }
}
