/*
 * Stand-in for the station's web API, which can't be had here. It serves, on this machine only, what
 * the app reads: NowPlaying (the track playing now), History (the tracks played before it, newest
 * first), an artwork image for each track and the station's logo. Whoever starts it feeds it the
 * tracks it plays, as "Artist - Song" titles; the answers are computed from them.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationApi {
    public static final int PORT = 8765;
    public static final int ARTWORK_SIZE = 40;
    public static final int LOGO_SIZE = 24;

    private final List<String> played = new ArrayList<>();
    private final HttpServer server;

    /** Starts serving on localhost; the last of the tracks is the one playing now. */
    public StationApi(List<String> tracks) throws IOException {
        played.addAll(tracks);
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange, exchange.getRequestURI().getPath());
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** The station starts playing another track. */
    public synchronized void play(String title) {
        played.add(title);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange, String path) throws IOException, JSONException {
        int current = played.size() - 1;
        int artwork = path.matches("/artwork/\\d+\\.png") ? Integer.parseInt(path.replaceAll("\\D", "")) : -1;
        if (path.equals("/api/NowPlaying") && current >= 0) {
            JSONObject track = track(current).put("artwork_url_large", artworkUrl(current));
            send(exchange, "application/json", new JSONObject().put("current_track", track).toString().getBytes("UTF-8"));
        } else if (path.equals("/api/History")) {
            JSONArray tracks = new JSONArray();
            for (int i = current - 1; i >= 0; i--) {
                tracks.put(track(i).put("artwork_url", artworkUrl(i)));
            }
            send(exchange, "application/json", new JSONObject().put("tracks", tracks).toString().getBytes("UTF-8"));
        } else if (artwork >= 0 && artwork <= current) {
            send(exchange, "image/png", image(ARTWORK_SIZE, Color.getHSBColor(artwork * 0.3f, 0.7f, 0.9f)));
        } else if (path.equals("/logo.png")) {
            send(exchange, "image/png", image(LOGO_SIZE, Color.DARK_GRAY));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private JSONObject track(int index) throws JSONException {
        return new JSONObject().put("title", played.get(index));
    }

    private static String artworkUrl(int index) {
        return "http://localhost:" + PORT + "/artwork/" + index + ".png";
    }

    private static byte[] image(int size, Color color) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
