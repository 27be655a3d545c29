/*
 * Gson factory for Map types that resolves key and value types, looks up their adapters and builds
 * a map adapter. Reading accepts either a JSON object whose names become keys or an array of [key,
 * value] pairs. Writing uses plain names unless complex-key serialization is on and some key
 * serializes to an array or object, in which case the whole map becomes an array of pairs. Both
 * read forms reject a repeated key.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class MapTypeAdapterFactory implements TypeAdapterFactory {
    /**
     * Supplies the map instance to fill for the requested type.
     */
    public final ConstructorLookup constructorConstructor;
    /**
     * When false, keys are written via String.valueOf, never as JSON trees.
     */
    public final boolean complexKeySerialization;

    public MapTypeAdapterFactory(ConstructorLookup constructorLookup, boolean complexKeySerialization) {
        this.constructorConstructor = constructorLookup;
        this.complexKeySerialization = complexKeySerialization;
    }

    // Internal adapter
    public final class MapTypeAdapter<K, V> extends TypeAdapter<Map<K, V>> {
        /**
         * Each adapter is wrapped with its declared type, for use when writing runtime subtypes.
         */
        public final RuntimeTypeAdapter<K> keyAdapter;
        public final RuntimeTypeAdapter<V> valueAdapter;
        public final InstanceFactory<? extends Map<K, V>> mapConstructor;

        public MapTypeAdapter(Gson gson, Type keyType, TypeAdapter<K> keyAdapter, Type valueType, TypeAdapter<V> valueAdapter, InstanceFactory<? extends Map<K, V>> mapConstructor) {
            this.keyAdapter = new RuntimeTypeAdapter<>(gson, keyAdapter, keyType);
            this.valueAdapter = new RuntimeTypeAdapter<>(gson, valueAdapter, valueType);
            this.mapConstructor = mapConstructor;
        }

        @Override
        public Map<K, V> read(JsonReader jsonReader) throws IOException {
            // A JSON null yields a null map, not an empty one.
            JsonToken token = jsonReader.peek();
            if (token == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            // A new map is created for every read.
            Map<K, V> map = this.mapConstructor.create();
            // The array form looks like [[k1,v1],[k2,v2]], as produced by complex-key writing.
            if (token == JsonToken.BEGIN_ARRAY) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    // Each entry is its own two-element array: key first, then value.
                    jsonReader.beginArray();
                    K key = this.keyAdapter.read(jsonReader);
                    V value = this.valueAdapter.read(jsonReader);
                    // Duplicates are caught through put's return value, so a repeat is flagged
                    // only when the earlier value was non-null.
                    if (map.put(key, value) != null) {
                        throw new JsonSyntaxException("duplicate key: " + key);
                    }
                    jsonReader.endArray();
                }
                jsonReader.endArray();
            } else {
                // The object form is {"k1":v1,"k2":v2}; each name is read back through the key
                // adapter.
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    // Turns the next property name into a value so it can be read as a key
                    ReaderAccess.instance.promoteNameToValue(jsonReader);
                    K key = this.keyAdapter.read(jsonReader);
                    V value = this.valueAdapter.read(jsonReader);
                    if (map.put(key, value) != null) {
                        throw new JsonSyntaxException("duplicate key: " + key);
                    }
                }
                jsonReader.endObject();
            }
            return map;
        }

        @Override
        public void write(JsonWriter jsonWriter, Map<K, V> map) throws IOException {
            if (map == null) {
                jsonWriter.nullValue();
                return;
            }
            if (!MapTypeAdapterFactory.this.complexKeySerialization) {
                jsonWriter.beginObject();
                for (Map.Entry<K, V> entry : map.entrySet()) {
                    // A null key becomes the name "null", and the key adapter is not used in this
                    // mode.
                    String keyName = String.valueOf(entry.getKey());
                    jsonWriter.name(keyName);
                    this.valueAdapter.write(jsonWriter, entry.getValue());
                }
                jsonWriter.endObject();
                return;
            }
            // Key trees and values are collected first, because the output shape depends on all
            // keys.
            List<JsonElement> keyElements = new ArrayList<>(map.size());
            List<V> values = new ArrayList<>(map.size());
            boolean hasComplexKeys = false;
            for (Map.Entry<K, V> entry : map.entrySet()) {
                JsonElement keyElement = this.keyAdapter.toJsonTree(entry.getKey());
                keyElements.add(keyElement);
                values.add(entry.getValue());
                // A single array or object key switches the whole map to array-of-pairs form.
                hasComplexKeys |= keyElement.isJsonArray() || keyElement.isJsonObject();
            }
            int i = 0;
            // For example, a key that serializes to a JSON object writes [[{...},value]] rather
            // than {"name":value}.
            if (hasComplexKeys) {
                jsonWriter.beginArray();
                int size = keyElements.size();
                while (i < size) {
                    jsonWriter.beginArray();
                    TypeAdapters.JSON_ELEMENT.write(jsonWriter, keyElements.get(i));
                    this.valueAdapter.write(jsonWriter, values.get(i));
                    jsonWriter.endArray();
                    i++;
                }
                jsonWriter.endArray();
                return;
            }
            jsonWriter.beginObject();
            int size = keyElements.size();
            while (i < size) {
                JsonElement keyElement = keyElements.get(i);
                String keyName;
                // Primitive keys become names: the number 1 gives "1", true gives "true" and a
                // string stays as is.
                if (keyElement.isJsonPrimitive()) {
                    JsonPrimitive primitive = keyElement.getAsJsonPrimitive();
                    if (primitive.isNumber()) {
                        keyName = String.valueOf(primitive.getAsNumber());
                    } else if (primitive.isBoolean()) {
                        keyName = Boolean.toString(primitive.getAsBoolean());
                    } else {
                        if (!primitive.isString()) {
                            // JsonPrimitive is always a number, boolean or string, so this branch
                            // does not run.
                            throw new AssertionError();
                        }
                        keyName = primitive.getAsString();
                    }
                } else {
                    // By this point the key is neither array nor object nor primitive, so only
                    // JSON null remains, written as "null".
                    if (!keyElement.isJsonNull()) {
                        throw new AssertionError();
                    }
                    keyName = "null";
                }
                jsonWriter.name(keyName);
                this.valueAdapter.write(jsonWriter, values.get(i));
                i++;
            }
            jsonWriter.endObject();
        }
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        TypeAdapter<?> keyTypeAdapter;
        Type mapType = type.getType();
        Class<? super T> rawType = type.getRawType();
        // Non-Map types are declined, leaving Gson to try other factories.
        if (!Map.class.isAssignableFrom(rawType)) {
            return null;
        }
        Type[] actualTypeArguments;
        // Properties is treated as Map<String, String>.
        if (mapType == Properties.class) {
            actualTypeArguments = new Type[]{String.class, String.class};
        } else {
            // Resolves how the type parameterizes Map; a raw map yields Object keys and values.
            Type supertype = TypeResolution.supertypeOf(mapType, rawType, Map.class);
            actualTypeArguments = supertype instanceof ParameterizedType ? ((ParameterizedType) supertype).getActualTypeArguments() : new Type[]{Object.class, Object.class};
        }
        // Boolean keys use BOOLEAN_AS_STRING because object keys arrive as strings such as "true".
        if (actualTypeArguments[0] == Boolean.TYPE || actualTypeArguments[0] == Boolean.class) {
            keyTypeAdapter = TypeAdapters.BOOLEAN_AS_STRING;
        } else {
            keyTypeAdapter = gson.getAdapter(TypeToken.get(actualTypeArguments[0]));
        }
        TypeAdapter<?> valueTypeAdapter = gson.getAdapter(TypeToken.get(actualTypeArguments[1]));
        // The map instance comes from the constructor lookup for the full requested type.
        InstanceFactory<?> mapConstructor = this.constructorConstructor.get(type);
        return new MapTypeAdapter(gson, actualTypeArguments[0], keyTypeAdapter, actualTypeArguments[1], valueTypeAdapter, mapConstructor);
    }
}
