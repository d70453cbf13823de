/*
 * Stand-in for the map image server (a map renderer) that R.string.map_url points at. It answers
 * /map?user=&layer=&lon=&lat=&level=&width=&height= with a PNG of that size: a colour gradient
 * whose blue part comes from the place, level and layer, under a grid, so every stage and every
 * tile cut from it look different. A request that lacks a value gets 400.
 */
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.imageio.ImageIO;

public class MapServer {
    /** The port that R.string.map_url names. */
    public static final int PORT = 18089;
    private static final String[] KEYS = {"user", "layer", "lon", "lat", "level", "width", "height"};
    private static HttpServer server;

    /** Starts the server once on 127.0.0.1; later calls keep the running one. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/map", MapServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && !kv[1].isEmpty())
                    q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        byte[] body;
        try {
            for (String key : KEYS)
                if (!q.containsKey(key)) throw new IllegalArgumentException("missing " + key);
            body = draw(Integer.parseInt(q.get("width")), Integer.parseInt(q.get("height")),
                    Objects.hash(q.get("lon"), q.get("lat"), q.get("level"), q.get("layer")));
        } catch (IllegalArgumentException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] draw(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int blue = (seed & 0x7F) + 64;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean grid = x % 20 == 0 || y % 20 == 0;
                int r = x * 255 / w, g = y * 255 / h;
                img.setRGB(x, y, grid ? (r / 2 << 16 | g / 2 << 8 | blue / 2) : (r << 16 | g << 8 | blue));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("map server on http://127.0.0.1:" + PORT + "/map");
    }
}
