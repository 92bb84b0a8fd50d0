package com.jalvenex.gamelibrary.connection.controller;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

/**
 * Gson adapter for polymorphic messages: the simple class name travels in "MessageType" and is
 * resolved against the package prefix given to the constructor.
 */
public class MessageParser implements JsonSerializer<Object>, JsonDeserializer<Object> {

	/** The name of the type tag. */
	public static final String TYPE_PROPERTY = "MessageType";

	/** The package prefix the type names are appended to. */
	private String packagePrefix;

	public MessageParser(String packagePrefix) {
		this.packagePrefix = packagePrefix;
	}

	@Override
	public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
		// The object is serialized by its runtime class, so subclass fields are kept.
		JsonObject object = context.serialize(src, src.getClass()).getAsJsonObject();
		// Only the simple name travels, so every message type must sit directly under
		// packagePrefix with a unique name. A field called MessageType is overwritten.
		object.addProperty(TYPE_PROPERTY, src.getClass().getSimpleName());
		return object;
	}

	@Override
	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// JSON that is not an object, or has no primitive tag, is rejected.
		JsonElement tag = json.isJsonObject() ? json.getAsJsonObject().get(TYPE_PROPERTY) : null;
		if (tag == null || !tag.isJsonPrimitive()) {
			throw new JsonSyntaxException("Missing " + TYPE_PROPERTY);
		}
		Class<?> type;
		try {
			// The prefix must end with '.', for example "pkg.model." plus "Code".
			type = Class.forName(packagePrefix + tag.getAsString());
		} catch (ClassNotFoundException e) {
			throw new JsonSyntaxException("Unknown " + TYPE_PROPERTY + " " + tag.getAsString(), e);
		}
		// The object is read as the named class, not as typeOfT.
		return context.deserialize(json, type);
	}
}
