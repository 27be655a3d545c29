package unnamed;

import com.google.gson.internal.JsonReaderInternalAccess;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

/**
 * Reaches the reader state that JsonReader does not expose.
 */
public abstract class ReaderAccess {
    public static final ReaderAccess instance = EmptyTypeAdapterHolder.INSTANCE;

    /**
     * Turns the next property name into a value, for streams and JSON trees alike.
     */
    public void promoteNameToValue(JsonReader reader) throws IOException {
        JsonReaderInternalAccess.INSTANCE.promoteNameToValue(reader);
    }
}
