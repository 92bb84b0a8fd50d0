// Stand-in for the game server (a game's server is not rebuilt here). It listens on 127.0.0.1 and
// answers the game URL the way the app expects: each POST carries a PhoneUpdateMessage as JSON; a
// code with a nickname creates or joins the game for that code, later updates of a known device get
// its game's state, and an unknown device without a code gets an empty body. States are tagged
// GbClientState messages. A game's content is plain data kept here, laid around the first position
// a player reports; the commands and moves that the players send change it. Under /resources/ it
// serves the icons, font and sounds that the states name, the manual and help pages, and it keeps
// the JPEG photos that the app uploads to /photohandler.ashx. On SOCKET_PORT it answers the same
// updates one JSON line each, for the app's socket mode (an empty line when the device has no game).
// A game started by a player that is choosing its map (accuracy 999) goes through creation: state
// -2 until that player sends another accuracy, -1 for one update, then it runs; the others wait in
// the lobby (state 0) meanwhile. The public URL, /public.aspx, answers the shop, codes and maps
// requests (raw JSON or a form field "request"): it lists a free trial and a paid product, makes a
// code for each saved purchase, lists a user's codes and the game maps. For the quest game it serves
// a small quest as plain files under /resources/: info.txt, settings.json, the route sample.kml
// (two legs around QUEST_LATITUDE, QUEST_LONGITUDE) and its photo and video.
// Start it with: java -cp <classes and gson> gameserver.GameServer [port]
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class GameServer {
    /** The port that the app's manifest points at. */
    public static final int PORT = 18080;
    /** The port of the app's socket mode, fixed in its code. */
    public static final int SOCKET_PORT = 8000;
    /** The state of a game that is being played. */
    public static final int GAME_RUNNING = 1;
    /** How often, in ms, the app sends its updates. */
    public static final int UPDATE_INTERVAL = 3000;
    /** How long a game lasts, in seconds. */
    public static final int DURATION = 3600;
    /** The icons that the states name, each served as a plain disc of its colour. */
    static final Map<String, Color> ICONS = Map.ofEntries(Map.entry("player", Color.BLUE),
            Map.entry("meetingpoint", Color.GREEN), Map.entry("chest", Color.ORANGE), Map.entry("ghost", Color.GRAY),
            Map.entry("scroll", Color.YELLOW), Map.entry("ring", Color.MAGENTA), Map.entry("letter", Color.WHITE),
            Map.entry("guestbook", Color.CYAN), Map.entry("quiz", Color.PINK), Map.entry("menu", Color.DARK_GRAY),
            Map.entry("program", Color.LIGHT_GRAY), Map.entry("scoreboard", Color.RED), Map.entry("photobooth", Color.BLACK),
            Map.entry("balloons", Color.PINK), Map.entry("Groningen", Color.GREEN), Map.entry("Utrecht", Color.RED));
    public static final String FONT = "gamefont.ttf", SOUND = "bell.wav";
    /** Where the quest starts. */
    public static final double QUEST_LATITUDE = 52.0, QUEST_LONGITUDE = 5.0;

    private final HttpServer server;
    private final ServerSocket socketServer;
    private final Map<String, Game> gamesByCode = new HashMap<>();
    private final Map<String, Game> gamesByDevice = new HashMap<>();
    private int nextGameId = 1;
    private final String resourceUrl;
    /** The codes that each user (profile or device id) got from saved purchases. */
    public final Map<String, List<String>> codes = new HashMap<>();
    /** The uploaded photos by "gameid-resid", with the device that sent them. */
    public final Map<String, byte[]> photos = new HashMap<>();
    public final Map<String, String> photoDevices = new HashMap<>();
    /** The socket-mode connections, in the order they were made; dropSockets closes the open ones. */
    public final List<Socket> sockets = new ArrayList<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/communication.aspx", this::handleUpdate);
        server.createContext("/resources/", this::handleFile);
        server.createContext("/manual.aspx", exchange -> send(exchange, "text/html",
                "<html><body><h1>Manual</h1><p>Walk to the objects on the map.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/help.aspx", exchange -> send(exchange, "text/html",
                "<html><body><h1>Help</h1><p>Aim with the phone and press Shoot.</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        socketServer = new ServerSocket(SOCKET_PORT, 50, InetAddress.getLoopbackAddress());
        server.createContext("/photohandler.ashx", this::handlePhoto);
        server.createContext("/public.aspx", this::handlePublic);
        resourceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/resources/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new GameServer(port).start();
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
    }

    public void start() {
        server.start();
        Thread accept = new Thread(() -> {
            while (!socketServer.isClosed()) {
                try {
                    Socket socket = socketServer.accept();
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                    new Thread(() -> answerLines(socket)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        server.stop(0);
        try {
            socketServer.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Closes every socket-mode connection, as a dropped network does; the games stay. */
    public void dropSockets() throws IOException {
        synchronized (sockets) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    /** Socket mode: each line is an update, answered by one line. */
    private void answerLines(Socket socket) {
        try (Socket open = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(open.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(open.getOutputStream(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = in.readLine()) != null && !socketServer.isClosed()) {
                String reply;
                try {
                    reply = update(line);
                } catch (RuntimeException e) {
                    reply = "";
                }
                out.println(reply);
            }
        } catch (IOException e) {
            // the app went away
        }
    }

    /** The game played under a code, or null. */
    public synchronized Game getGame(String code) {
        return gamesByCode.get(code);
    }

    /** Ends the game of a code: its players' next states carry game id -1. */
    public synchronized void endGame(String code) {
        gamesByCode.get(code).ended = true;
    }

    private void handleUpdate(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = update(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            reply = "";
        }
        send(exchange, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/resources/".length()).replaceFirst("^/+", "");
        byte[] body = null;
        if (name.equals("info.txt")) {
            body = "A walk along the wedding's places. Walk from point to point and follow the route."
                    .getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("settings.json")) {
            body = "[{\"name\":\"sample\",\"filename\":\"sample.kml\"}]".getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("sample.kml")) {
            body = questKml().getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("sample/start.jpg")) {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.ORANGE);
            graphics.fillRect(0, 0, 64, 48);
            graphics.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            body = jpeg.toByteArray();
        } else if (name.equals("sample/halfway.mp4")) {
            body = Files.readAllBytes(Paths.get("stubs", "gameserver", "halfway.mp4"));
        } else if (ICONS.containsKey(name)) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(ICONS.get(name));
            graphics.fillOval(4, 4, 40, 40);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            body = png.toByteArray();
        } else if (name.equals(FONT)) {
            body = Files.readAllBytes(Paths.get("assets", "cfont.ttf"));
        } else if (name.equals(SOUND)) {
            body = tone(660, 8000 / 4);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            send(exchange, "application/octet-stream", body);
        }
    }

    private void handlePublic(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.startsWith("request=")) {
            body = java.net.URLDecoder.decode(body.substring("request=".length()), "ISO-8859-1");
        }
        String reply;
        try {
            reply = answerPublic(JsonParser.parseString(body).getAsJsonObject()).toString();
        } catch (RuntimeException e) {
            reply = "";
        }
        send(exchange, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers one tagged request of the shop, the codes dialog or the map settings. */
    synchronized JsonObject answerPublic(JsonObject request) {
        String type = text(request, "MessageType"), user = text(request, "userId");
        JsonObject reply = new JsonObject();
        if ("ProductsListRequest".equals(type)) {
            reply.addProperty("MessageType", "ProductsListResponse");
            reply.add("productsList", JsonParser.parseString("[{productId:free},{productId:code_single}]"));
        } else if ("PurchaseAction".equals(type) && "save".equals(text(request, "action"))) {
            List<String> owned = codes.computeIfAbsent(user, key -> new ArrayList<>());
            String code = text(request.getAsJsonObject("purchase"), "sku") + "-" + (codes.values().stream().mapToInt(List::size).sum() + 1);
            owned.add(code);
            reply.addProperty("MessageType", "BillingResponse");
            reply.addProperty("code", code);
            reply.add("purchase", request.get("purchase"));
        } else if ("CodesListRequest".equals(type)) {
            reply.addProperty("MessageType", "CodesListResponse");
            JsonArray list = new JsonArray();
            for (String code : codes.getOrDefault(user, new ArrayList<>())) {
                JsonObject entry = new JsonObject();
                entry.addProperty("code", code);
                entry.addProperty("title", code.startsWith("free-") ? "Free trial" : "Game code");
                list.add(entry);
            }
            reply.add("codesList", list);
        } else if ("GameMapsRequest".equals(type)) {
            reply.addProperty("MessageType", "GameMapsResponse");
            reply.add("gameMapsList", JsonParser.parseString("[{cityName:Groningen,mapName:Center},{cityName:Utrecht,mapName:Park}]"));
        } else {
            throw new IllegalArgumentException("unknown request " + type);
        }
        return reply;
    }

    /** Keeps a multipart upload's photo under its gameid and resid; anything but a JPEG is refused. */
    private void handlePhoto(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int start = part.indexOf("name=\""), end = part.indexOf("\r\n\r\n");
            if (start >= 0 && end > start) {
                fields.put(part.substring(start + 6, part.indexOf('"', start + 6)),
                        part.substring(end + 4, part.length() - 2));
            }
        }
        byte[] photo = fields.getOrDefault("photo", "").getBytes(StandardCharsets.ISO_8859_1);
        if (photo.length < 2 || photo[0] != (byte) 0xFF || photo[1] != (byte) 0xD8) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        synchronized (this) {
            photos.put(fields.get("gameid") + "-" + fields.get("resid"), photo);
            photoDevices.put(fields.get("gameid") + "-" + fields.get("resid"), fields.get("deviceid"));
        }
        send(exchange, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** The quest's route: main objects 1.1, 1.2, 1.3 (metres north of the start), one object within
     * each leg, and the tour track every 25 m. */
    static String questKml() {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<Document><name>sample</name>\n");
        String[][] objects = {
                {"1.1", "0", "description=Welcome! Find the QR code at the gate.\ndescriptionafter=Well done. Walk on along the canal.\n"
                        + "qrcode=START-01\nqrcodetime=2\nassignment=Take a group photo.<br>Show it to the couple.\n"
                        + "assignmenttime=3\nphoto=start.jpg"},
                {"1.1.1", "100", "description=Look at the bridge."},
                {"1.2", "200", "description=Halfway! Follow the route to the end.\nvideo=halfway.mp4\n"
                        + "assignment=Sing a song for the couple.\nassignmenttime=3"},
                {"1.2.1", "300", "description=Almost there."},
                {"1.3", "400", "description=The end of the walk."}};
        for (String[] object : objects) {
            kml.append("<Placemark id=\"p").append(object[0]).append("\"><name>").append(object[0])
                    .append("</name><description><![CDATA[").append(object[2]).append("]]></description><Point><coordinates>")
                    .append(QUEST_LONGITUDE).append(',').append(north(Integer.parseInt(object[1]))).append(",0</coordinates></Point></Placemark>\n");
        }
        kml.append("<Placemark id=\"tour\"><name>tour</name><gx:Track>");
        for (int metres = 0; metres <= 400; metres += 25) {
            kml.append("<gx:coord>").append(QUEST_LONGITUDE).append(' ').append(north(metres)).append(" 0</gx:coord>");
        }
        return kml.append("</gx:Track></Placemark></Document></kml>\n").toString();
    }

    private static double north(int metres) {
        return QUEST_LATITUDE + metres / 111320.0;
    }

    /** A WAV file of one sine tone, 8 kHz, 8 bits, mono. */
    static byte[] tone(int frequency, int samples) {
        byte[] wav = new byte[44 + samples];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 90 * Math.sin(2 * Math.PI * frequency * i / 8000.0));
        }
        return wav;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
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
                if (choosingMap(update)) {
                    game.creator = device;
                    game.gameState = -2;
                }
            }
            if (game.players.put(device, nickName) == null) {
                game.event("Welcome " + nickName + "!");
            }
            gamesByDevice.put(device, game);
        } else {
            game = gamesByDevice.get(device);
        }
        if (game == null) {
            return "";
        }
        game.receive(device, update);
        JsonElement lastMessageId = update.get("lastMessageId");
        String state = game.state(device, lastMessageId == null ? 0 : lastMessageId.getAsInt()).toString();
        if (game.ended) {
            // The device has been told that its game ended; from now on it is unknown.
            gamesByDevice.remove(device);
        }
        return state;
    }

    private static boolean choosingMap(JsonObject update) {
        JsonElement accuracy = update.get("accuracy");
        return accuracy != null && accuracy.getAsFloat() == 999;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public class Game {
        public final int gameId;
        /** Device id to nickname, in the order the players joined. */
        public final Map<String, String> players = new LinkedHashMap<>();
        /** Every command the players sent, in order. */
        public final List<JsonObject> commands = new ArrayList<>();
        /** How many updates the players sent. */
        public int updates;
        /** The last position of each device. */
        public final Map<String, JsonObject> locations = new HashMap<>();
        private final List<JsonObject> messages = new ArrayList<>();
        private final Set<String> reached = new HashSet<>();
        private final Map<String, Integer> charges = new HashMap<>();
        private final long started = System.currentTimeMillis();
        private JsonArray mapObjects;
        private JsonObject origin;
        boolean ended;
        /** The device that chose the map, and the game's state: -2 choosing, -1 creating, then running. */
        String creator;
        int gameState = GAME_RUNNING;

        Game(int gameId) {
            this.gameId = gameId;
        }

        void event(String text) {
            JsonObject message = new JsonObject();
            message.addProperty("id", messages.size() + 1);
            message.addProperty("text", text);
            message.addProperty("importance", 0);
            message.addProperty("sound", "bell");
            message.addProperty("timestamp", System.currentTimeMillis() / 1000);
            messages.add(message);
        }

        /** Takes a player's position and commands: an object reached for the first time is an event. */
        void receive(String device, JsonObject update) {
            updates++;
            if (device.equals(creator) && gameState == -1) {
                gameState = GAME_RUNNING;
            } else if (device.equals(creator) && gameState == -2 && !choosingMap(update)) {
                gameState = -1;
            }
            JsonElement location = update.get("location");
            if (location != null && location.isJsonObject()) {
                locations.put(device, location.getAsJsonObject());
                if (origin == null) {
                    origin = location.getAsJsonObject();
                    mapObjects = layOut();
                }
            }
            JsonElement sent = update.get("commands");
            for (JsonElement element : sent == null ? new JsonArray() : sent.getAsJsonArray()) {
                JsonObject command = element.getAsJsonObject();
                commands.add(command);
                if ("shoot".equals(text(command, "MessageType")) && charges.getOrDefault(device, 5) > 0) {
                    charges.put(device, charges.getOrDefault(device, 5) - 1);
                    event(players.get(device) + " hit " + name(text(command, "mapObject")) + ".");
                }
                if ("InRange".equals(text(command, "MessageType")) && reached.add(device + "/" + text(command, "mapObject"))) {
                    event(players.get(device) + " reached " + name(text(command, "mapObject")) + ".");
                    if (text(command, "mapObject").equals("chest")) {
                        // The balloons over the meeting point are gone once the chest is found.
                        for (JsonElement object : mapObjects) {
                            if ("balloons".equals(text(object.getAsJsonObject(), "id"))) {
                                mapObjects.remove(object);
                                break;
                            }
                        }
                        JsonObject letter = new JsonObject();
                        letter.addProperty("id", messages.size() + 1);
                        letter.addProperty("importance", 1);
                        letter.add("view", resource("letter"));
                        messages.add(letter);
                    }
                }
            }
        }

        /** The view resources: one of each kind. */
        JsonArray resources() {
            return JsonParser.parseString("[{MessageType:TextResource,id:ghosttext,type:2,text:'A friendly ghost guards the cake.'},"
                    + "{MessageType:SoundResource,id:bell,type:4,fileName:'" + SOUND + "'},"
                    + "{MessageType:ImageViewResource,id:letter,type:3,mapObjectId:letter,title:'A letter',text:'Will you help us?',"
                    + "buttonLeftText:No,buttonRightText:Yes,buttons:[{text:Cheer,action:cheer},{text:'Take a photo',action:camera},"
                    + "{text:'Scan a code',action:qrcamera},{text:'Sign the guestbook',action:'#guestbook'},{text:Close,action:close}]},"
                    + "{MessageType:ImageEditTextViewResource,id:guestbook,type:3,title:Guestbook,text:'Leave a wish.',"
                    + "textTitle:'Your wish',buttons:[{text:Send,action:wish}]},"
                    + "{MessageType:ImageOptionViewResource,id:quiz,type:3,title:Quiz,text:'Where did they meet?',"
                    + "buttonLeftText:OK,buttonRightText:Skip,options:[Paris,Rome,Lisbon]},"
                    + "{MessageType:ImageOptionViewResource,id:menu,type:3,title:Dinner,text:'Choose your dinner.',"
                    + "buttonLeftText:OK,spinner:true,options:[Fish,Meat,Vegetarian]},"
                    + "{MessageType:HtmlViewResource,id:program,type:3,title:Program,buttonLeftText:Close,"
                    + "text:'" + resourceUrl.replace("resources/", "manual.aspx") + "'}]").getAsJsonArray();
        }

        JsonObject resource(String id) {
            for (JsonElement resource : resources()) {
                if (text(resource.getAsJsonObject(), "id").equals(id)) {
                    return resource.getAsJsonObject();
                }
            }
            return null;
        }

        private String name(String mapObject) {
            for (JsonElement object : mapObjects) {
                if (text(object.getAsJsonObject(), "id").equals(mapObject)) {
                    return text(object.getAsJsonObject(), "name");
                }
            }
            return mapObject;
        }

        /** The game's objects around the first position: metres north and east of it. */
        private JsonArray layOut() {
            JsonArray objects = new JsonArray();
            objects.add(object("meetingpoint", "Meeting point", 0, 0, 25, null));
            objects.add(object("chest", "Treasure chest", 60, 0, 15, null));
            JsonObject ghost = object("ghost", "Ghost", -30, 40, 10, "#ghosttext");
            ghost.addProperty("targetable", true);
            objects.add(ghost);
            for (Object[] thing : new Object[][] {{"letter", 20, -40}, {"guestbook", -20, -40}, {"quiz", 40, 30},
                    {"menu", -45, 0}, {"program", 25, 45}, {"scoreboard", -10, 25}, {"photobooth", 10, -20}}) {
                String id = (String) thing[0];
                objects.add(object(id, id, (Integer) thing[1], (Integer) thing[2], 5,
                        id.equals("scoreboard") ? "scores" : id.equals("photobooth") ? "camera" : id));
            }
            JsonObject balloons = object("balloons", "Balloons", 0, 0, 0, null);
            balloons.addProperty("type", "groundoverlay");
            objects.add(balloons);
            return objects;
        }

        private JsonObject object(String id, String name, double north, double east, int radius, String resourceId) {
            JsonObject object = new JsonObject();
            object.addProperty("id", id);
            object.addProperty("name", name);
            object.addProperty("icon", id);
            object.addProperty("description", resourceId == null ? name + " is here." : null);
            object.addProperty("resourceId", resourceId);
            object.addProperty("radius", radius);
            object.add("location", at(north, east));
            return object;
        }

        private JsonObject at(double north, double east) {
            double latitude = origin.get("latitude").getAsDouble();
            JsonObject location = new JsonObject();
            location.addProperty("latitude", latitude + north / 111320.0);
            location.addProperty("longitude", origin.get("longitude").getAsDouble()
                    + east / (111320.0 * Math.cos(Math.toRadians(latitude))));
            return location;
        }

        JsonObject state(String device, int lastMessageId) {
            JsonObject state = new JsonObject();
            state.addProperty("MessageType", "GbClientState");
            state.addProperty("gameId", ended ? -1 : gameId);
            state.addProperty("gameState", gameState < GAME_RUNNING && !device.equals(creator) ? 0 : gameState);
            state.addProperty("updateInterval", UPDATE_INTERVAL);
            state.addProperty("duration", DURATION);
            state.addProperty("timePassed", (int) ((System.currentTimeMillis() - started) / 1000) + 1);
            state.addProperty("playerImage", "player");
            state.addProperty("fontName", FONT);
            state.addProperty("soundsBaseUrl", resourceUrl);
            state.addProperty("mode3DEnabled", true);
            state.addProperty("minZoomLevel", 15);
            state.addProperty("maxZoomLevel", 20);
            state.addProperty("actionCircleSize", 10);
            JsonArray players = new JsonArray();
            for (String name : this.players.values()) {
                JsonObject player = new JsonObject();
                player.addProperty("name", name);
                player.addProperty("score", reached.size());
                players.add(player);
            }
            state.add("playerInfos", players);
            JsonArray messages = new JsonArray();
            for (JsonObject message : this.messages) {
                if (message.get("id").getAsInt() > lastMessageId) {
                    messages.add(message);
                }
            }
            // As the server's serializer writes it, a state without new messages has a null list.
            state.add("Messages", messages.size() == 0 ? JsonNull.INSTANCE : messages);
            state.add("resources", resources());
            state.add("inventory", JsonParser.parseString("[{id:map,icon:scroll,text:Map,resourceId:program},{id:ring,icon:ring,text:Ring}]"));
            JsonObject weapon = JsonParser.parseString("{minDistance:10,maxDistance:100,impactRadius:10,maxCharges:5,coolOffPeriod:1000}").getAsJsonObject();
            weapon.addProperty("charges", charges.getOrDefault(device, 5));
            state.add("weapon", weapon);
            if (mapObjects != null) {
                state.add("MapObjects", mapObjects);
                JsonArray corners = new JsonArray();
                for (double[] corner : new double[][] {{-50, -50}, {80, -50}, {80, 60}, {-50, 60}}) {
                    corners.add(at(corner[0], corner[1]));
                }
                JsonObject field = new JsonObject();
                field.addProperty("id", "field");
                field.add("points", corners);
                field.addProperty("strokeWidth", 3);
                field.addProperty("strokeColor", 0xFF2E9E3A);
                state.add("shapes", new JsonArray());
                state.getAsJsonArray("shapes").add(field);
                state.add("moShapes", JsonParser.parseString("[{id:path,points:[{moId:meetingpoint},{moId:chest}],strokeWidth:2,strokeColor:-16776961}]"));
            }
            return state;
        }
    }
}
