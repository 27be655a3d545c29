/*
 * Gson adapter that uses a registered custom serializer or deserializer for one type and defers
 * each missing direction to the next adapter Gson would otherwise choose. SingleTypeAdapterFactory
 * decides which requested types match a registration and builds an adapter for each match. Custom
 * code receives a context that calls back into the full Gson instance. Reading parses a whole JSON
 * element before deserializing, while writing serializes to an element tree and then streams it
 * out.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.Streams;
import com.google.gson.internal.bind.SerializationDelegatingTypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * A TypeAdapter that delegates to custom {@link JsonSerializer} and/or
 * {@link JsonDeserializer} implementations, falling back to the next
 * matching adapter when one of them is missing.
 *
 * @param <T> Java type handled
 */
public final class DelegatingTypeAdapter<T> extends SerializationDelegatingTypeAdapter<T> {

    /**
     * Null means writes go to the delegate adapter.
     */
    public final JsonSerializer<T> serializer;
    /**
     * Null means reads go to the delegate adapter.
     */
    public final JsonDeserializer<T> deserializer;
    public final Gson gson;
    public final TypeToken<T> typeToken;
    /**
     * The factory that produced this adapter, skipped when looking up the delegate.
     */
    public final TypeAdapterFactory factory;
    /**
     * When true, JSON null and Java null bypass the custom code entirely.
     */
    public final boolean nullSafe;
    public final DelegatingTypeAdapter<T>.SerializationContext context = new SerializationContext();
    /**
     * Filled on first use and volatile so other threads see it; two threads racing may each look
     * it up, and the last write stays.
     */
    public volatile TypeAdapter<T> cachedDelegate;

    public DelegatingTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer,
                                  Gson gson, TypeToken<T> type, TypeAdapterFactory factory, boolean nullSafe) {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = type;
        this.factory = factory;
        this.nullSafe = nullSafe;
    }

    public final TypeAdapter<T> delegate() {
        TypeAdapter<T> delegate = this.cachedDelegate;
        if (delegate == null) {
            // Skipping this adapter's own factory makes Gson return the next matching adapter
            // rather than this one again.
            delegate = this.gson.getDelegateAdapter(this.factory, this.typeToken);
            this.cachedDelegate = delegate;
        }
        return delegate;
    }

    @Override
    public TypeAdapter<T> getSerializationDelegate() {
        // Gson asks for this to find the adapter that actually writes; with no serializer, that is
        // the delegate.
        return this.serializer != null ? this : delegate();
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        // No deserializer: the stream goes directly to the delegate without being parsed into a
        // tree.
        if (this.deserializer == null) {
            return delegate().read(jsonReader);
        }
        // The whole value is read into a tree first, because JsonDeserializer works on elements
        // and not on the stream.
        JsonElement element = Streams.parse(jsonReader);
        // With nullSafe set, a JSON null yields null and the deserializer never sees it.
        if (this.nullSafe && element.isJsonNull()) {
            return null;
        }
        return this.deserializer.deserialize(element, this.typeToken.getType(), this.context);
    }

    @Override
    public void write(JsonWriter jsonWriter, T value) throws IOException {
        if (this.serializer == null) {
            delegate().write(jsonWriter, value);
        } else if (this.nullSafe && value == null) {
            jsonWriter.nullValue();
        } else {
            // The serializer builds an element tree, which the JSON_ELEMENT adapter then streams
            // out.
            TypeAdapters.JSON_ELEMENT.write(jsonWriter, this.serializer.serialize(value, this.typeToken.getType(), this.context));
        }
    }

    // ---------------------------------------------------------------------------
    // TypeAdapterFactory implementation for single-type registration
    // ---------------------------------------------------------------------------
    public static final class SingleTypeAdapterFactory implements TypeAdapterFactory {
        public final TypeToken<?> typeToken;
        public final boolean matchRawType;
        public final Class<?> hierarchyType;
        public final JsonSerializer<?> serializer;
        public final JsonDeserializer<?> deserializer;

        /**
         * One object may implement both interfaces and fill both fields; the precondition throws
         * IllegalArgumentException when it implements neither.
         */
        public SingleTypeAdapterFactory(Object deserializerOrSerializer, TypeToken<?> type, boolean matchRawType, Class<?> hierarchyType) {
            this.serializer = (deserializerOrSerializer instanceof JsonSerializer)
                    ? (JsonSerializer<?>) deserializerOrSerializer : null;
            this.deserializer = (deserializerOrSerializer instanceof JsonDeserializer)
                    ? (JsonDeserializer<?>) deserializerOrSerializer : null;
            $Gson$Preconditions.checkArgument(this.serializer != null || this.deserializer != null);
            this.typeToken = type;
            this.matchRawType = matchRawType;
            this.hierarchyType = hierarchyType;
        }

        @Override
        public <T2> TypeAdapter<T2> create(Gson gson, TypeToken<T2> type) {
            TypeToken<?> exactType = this.typeToken;
            boolean isMatch;
            if (exactType != null) {
                // An exact token must equal the request; matchRawType also accepts any
                // parameterization of a raw registration, so a token for List.class matches
                // List<Integer>, while a parameterized token such as List<String> never matches
                // via this branch.
                isMatch = exactType.equals(type) || (this.matchRawType && exactType.getType() == type.getRawType());
            } else {
                // Hierarchy registrations match subtypes, so Number matches a request for Integer.
                isMatch = this.hierarchyType.isAssignableFrom(type.getRawType());
            }
            if (isMatch) {
                // Adapters from this factory are always null-safe.
                return new DelegatingTypeAdapter<>(
                        (JsonSerializer) this.serializer,
                        (JsonDeserializer) this.deserializer,
                        gson, type, this, true);
            }
            // Returning null tells Gson to try the next factory.
            return null;
        }
    }

    // ---------------------------------------------------------------------------
    // SerializationContext
    // ---------------------------------------------------------------------------
    public final class SerializationContext implements JsonSerializationContext, JsonDeserializationContext {
        /**
         * Nested values go through the full Gson instance, so any adapter registered there
         * applies.
         */
        @Override
        public <T2> T2 deserialize(JsonElement jsonElement, Type type) {
            return DelegatingTypeAdapter.this.gson.fromJson(jsonElement, type);
        }

        @Override
        public JsonElement serialize(Object obj) {
            return DelegatingTypeAdapter.this.gson.toJsonTree(obj);
        }

        @Override
        public JsonElement serialize(Object obj, Type type) {
            return DelegatingTypeAdapter.this.gson.toJsonTree(obj, type);
        }
    }
}
