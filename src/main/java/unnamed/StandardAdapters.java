package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;

public final class StandardAdapters {
    public static final TypeAdapter<JsonElement> JSON_ELEMENT = TypeAdapters.JSON_ELEMENT;
    /** Reads and writes booleans as strings, for map keys. */
    public static final TypeAdapter<Boolean> BOOLEAN_AS_STRING = TypeAdapters.BOOLEAN_AS_STRING;
}
