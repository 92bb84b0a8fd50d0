/*
 * Plain JUnit tests, without Robolectric, of the wire format produced by the Gson instance that
 * GameConnectionManager builds. An outgoing PhoneUpdateMessage is serialised with getMessage.
 * Incoming JSON is parsed as GsonMessage, resolved to concrete classes by its MessageType field at
 * every nesting level, and rejected when that field is missing or unknown.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.jalvenex.gamelibrary.connection.controller.GameConnectionManager;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.MapObject;
import com.jalvenex.gamelibrary.connection.model.MessageResponse;
import com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage;
import com.jalvenex.gamelibrary.connection.model.resources.ImageOptionViewResource;
import com.jalvenex.gamelibrary.connection.model.resources.SoundResource;
import com.jalvenex.gamelibrary.connection.model.shoot;

import org.junit.Test;

/** The wire format, through the Gson that the connection managers build. */
public class MessageParserTest {
    /**
     * An anonymous subclass with empty destroy, isConnected and sendCommand, built with null
     * arguments, is enough to reach getGson and getMessage offline.
     */
    private final GameConnectionManager connection = new GameConnectionManager(null, null) {
        public void destroy() { }
        public boolean isConnected() { return false; }
        public void sendCommand(PhoneUpdateMessage command) { }
    };
    private final Gson gson = connection.getGson();

    @Test
    public void commandsCarryTheirTypeAndTheUpdateDoesNot() {
        PhoneUpdateMessage update = new PhoneUpdateMessage();
        MessageResponse response = new MessageResponse();
        response.setId("v1");
        response.setResponse(1);
        update.addCommand(response);
        MapObject ghost = gson.fromJson("{\"id\":\"ghost1\"}", MapObject.class);
        // The shot target is parsed from JSON that carries only an id.
        update.addCommand(new shoot(ghost));

        // The update itself carries no MessageType, but each command in its commands array does.
        JsonObject json = JsonParser.parseString(connection.getMessage(update)).getAsJsonObject();
        assertFalse(json.has("MessageType"));
        JsonArray commands = json.getAsJsonArray("commands");
        assertEquals("MessageResponse", commands.get(0).getAsJsonObject().get("MessageType").getAsString());
        assertEquals("v1", commands.get(0).getAsJsonObject().get("id").getAsString());
        assertEquals("shoot", commands.get(1).getAsJsonObject().get("MessageType").getAsString());
        // The map object is written as its id string, not as a nested object.
        assertEquals("ghost1", commands.get(1).getAsJsonObject().get("mapObject").getAsString());
    }

    @Test
    public void statesAndTheirResourcesAreResolvedByType() {
        // The state, its resources and the message's view each carry their own MessageType, so
        // each level resolves to its own class.
        GsonMessage message = gson.fromJson("{\"MessageType\":\"GbClientState\",\"gameId\":3,"
                + "\"resources\":[{\"MessageType\":\"SoundResource\",\"id\":\"s1\",\"type\":4,\"fileName\":\"boom.mp3\"}],"
                + "\"Messages\":[{\"id\":5,\"view\":{\"MessageType\":\"ImageOptionViewResource\",\"id\":\"v1\","
                + "\"type\":3,\"options\":[\"yes\",\"no\"]}}]}", GsonMessage.class);

        GbClientState state = (GbClientState) message;
        assertEquals(3, state.getGameId());
        // getResource looks a resource up by both id and type, here "s1" with type 4.
        assertEquals("boom.mp3", ((SoundResource) state.getResource("s1", 4)).getFileName());
        ImageOptionViewResource view = (ImageOptionViewResource) state.getMessages().get(0).getView();
        assertEquals("no", view.getOptions().get(1));
        // The JSON sets no update interval, so 1000 is the value GbClientState returns without
        // one.
        assertEquals(1000, state.getUpdateInterval());
    }

    @Test
    public void aMissingOrUnknownTypeIsRejected() {
        // A missing type and an unknown type must both fail with a JsonSyntaxException whose
        // message names the MessageType field.
        for (String json : new String[] {"{\"gameId\":3}", "{\"MessageType\":\"NoSuchMessage\"}"}) {
            try {
                gson.fromJson(json, GsonMessage.class);
                fail(json);
            } catch (JsonSyntaxException expected) {
                assertTrue(expected.getMessage().contains("MessageType"));
            }
        }
    }
}
