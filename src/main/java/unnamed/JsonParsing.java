package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

public final class JsonParsing {
    /** Reads the next value as a tree; an empty document gives JsonNull. */
    public static JsonElement parse(JsonReader reader) {
        return Streams.parse(reader);
    }
}
