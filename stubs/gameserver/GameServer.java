// Stand-in for the game server (a game's server is not rebuilt here). It listens on 127.0.0.1 and
// answers the game URL the way the app expects: each POST carries a PhoneUpdateMessage as JSON; a
// code with a nickname creates or joins the game for that code, later updates of a known device get
// its game's state, and an unknown device without a code gets an empty body. States are tagged
// GbClientState messages. Start it with: java -cp <classes and gson> gameserver.GameServer [port]
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {
    /** The port that the app's manifest points at. */
    public static final int PORT = 18080;
    /** The state of a game that is being played. */
    public static final int GAME_RUNNING = 1;
    /** How often, in ms, the app sends its updates. */
    public static final int UPDATE_INTERVAL = 3000;

    private final HttpServer server;
    private final Map<String, Game> gamesByCode = new HashMap<>();
    private final Map<String, Game> gamesByDevice = new HashMap<>();
    private int nextGameId = 1;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/communication.aspx", this::handleUpdate);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new GameServer(port).start();
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The game played under a code, or null. */
    public synchronized Game getGame(String code) {
        return gamesByCode.get(code);
    }

    private void handleUpdate(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = update(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Answers one PhoneUpdateMessage: the state of the device's game, or "" when it has none. */
    synchronized String update(String message) {
        JsonObject update = JsonParser.parseString(message).getAsJsonObject();
        String device = text(update, "id");
        String code = text(update, "code");
        String nickName = text(update, "nickName");
        Game game;
        if (code != null && !code.isEmpty() && nickName != null && !nickName.isEmpty()) {
            game = gamesByCode.get(code);
            if (game == null) {
                game = new Game(nextGameId++);
                gamesByCode.put(code, game);
            }
            game.players.put(device, nickName);
            gamesByDevice.put(device, game);
        } else {
            game = gamesByDevice.get(device);
        }
        return game == null ? "" : game.state().toString();
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static class Game {
        public final int gameId;
        /** Device id to nickname, in the order the players joined. */
        public final Map<String, String> players = new LinkedHashMap<>();

        Game(int gameId) {
            this.gameId = gameId;
        }

        JsonObject state() {
            JsonObject state = new JsonObject();
            state.addProperty("MessageType", "GbClientState");
            state.addProperty("gameId", gameId);
            state.addProperty("gameState", GAME_RUNNING);
            state.addProperty("updateInterval", UPDATE_INTERVAL);
            JsonArray players = new JsonArray();
            for (String name : this.players.values()) {
                JsonObject player = new JsonObject();
                player.addProperty("name", name);
                player.addProperty("score", 0);
                players.add(player);
            }
            state.add("playerInfos", players);
            return state;
        }
    }
}
