/*
 * Checks how maps and single types are written and read, using a Gson built for each test with one
 * registered type adapter factory. The map tests cover JSON objects, arrays of key/value pairs
 * when complex keys are on, and input a map read refuses. The single-type tests cover a factory
 * that uses the given serializer or deserializer for one side and Gson's reflective handling for
 * the other. A last test reads annotation values back at runtime. Tests share only the read-only
 * type tokens and Point converters.
 */
package unnamed

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Properties

class GsonAdaptersTest {
    /**
     * A data class, so equals compares x and y; the round-trip assertEquals checks rely on this.
     */
    data class Point(val x: Int, val y: Int)

    @SerializerAnnotation(Point::class)
    class Annotated {
        /**
         * The field use-site target puts the annotation on the Java backing field, where
         * getDeclaredField("name") can find it.
         */
        @field:SerializerAnnotation(value = String::class, nullSafe = false)
        var name: String? = null
    }

    /**
     * The flag is passed straight to the factory: with false, maps are written as objects; with
     * true, maps with non-primitive keys become arrays of pairs.
     */
    private fun gson(complexKeys: Boolean): Gson =
        GsonBuilder().registerTypeAdapterFactory(MapTypeAdapterFactory(ConstructorLookup(), complexKeys)).create()

    /**
     * Anonymous TypeToken subclasses capture the full generic map type, so Gson sees the key and
     * value types rather than a raw Map.
     */
    private val stringToInt = object : TypeToken<Map<String, Int>>() {}
    private val listToString = object : TypeToken<Map<List<Int>, String>>() {}

    @Test
    fun mapsAreWrittenAsObjectsAndReadBack() {
        val gson = gson(false)
        // linkedMapOf keeps insertion order, which fixes the key order in the expected string.
        assertEquals("""{"a":1,"b":2}""", gson.toJson(linkedMapOf("a" to 1, "b" to 2)))
        assertEquals(mapOf("a" to 1, "b" to 2), gson.fromJson<Map<String, Int>>("""{"a":1,"b":2}""", stringToInt.type))
        // Reading from a parsed JsonElement tree takes a different input path than reading from a
        // string.
        val tree = JsonParser.parseString("""{"a":3}""")
        assertEquals(mapOf("a" to 3), gson.fromJson<Map<String, Int>>(tree, stringToInt.type))
    }

    @Test
    fun complexKeysSwitchTheMapToAnArrayOfPairs() {
        val gson = gson(true)
        val map = mapOf(listOf(1, 2) to "a")
        val json = gson.toJson(map, listToString.type)
        // Each entry becomes a two-element array of key and value, and the List key is itself an
        // array: [1,2] with "a" gives [[1,2],"a"] inside the outer array.
        assertEquals("""[[[1,2],"a"]]""", json)
        assertEquals(map, gson.fromJson<Map<List<Int>, String>>(json, listToString.type))
        assertEquals(map, gson.fromJson<Map<List<Int>, String>>(JsonParser.parseString(json), listToString.type))
        // Primitive keys stay an object.
        assertEquals("""{"1":"x"}""", gson.toJson(mapOf(1 to "x")))
    }

    @Test
    fun mapReadingRules() {
        val gson = gson(true)
        assertThrows(JsonSyntaxException::class.java) { gson.fromJson<Map<String, Int>>("""{"a":1,"a":2}""", stringToInt.type) }
        assertThrows(JsonSyntaxException::class.java) { gson.fromJson<Map<List<Int>, String>>("""[[[1],"a"],[[1],"b"]]""", listToString.type) }
        // A JSON null reads as a null map, and a null map writes as the text null.
        assertNull(gson.fromJson<Map<String, Int>>("null", stringToInt.type))
        assertEquals("null", gson.getAdapter(stringToInt).toJson(null))
        val booleans = object : TypeToken<Map<Boolean, Int>>() {}
        // Boolean keys are written as their string form "true" and parsed back into Boolean on
        // reading.
        assertEquals("""{"true":1}""", gson.toJson(mapOf(true to 1), booleans.type))
        assertEquals(mapOf(true to 1), gson.fromJson<Map<Boolean, Int>>("""{"true":1}""", booleans.type))
        // Properties is a Map subtype, and it is expected to come back holding the string value
        // under "port".
        val properties = gson.fromJson("""{"port":"8080"}""", Properties::class.java)
        assertEquals("8080", properties.getProperty("port"))
    }

    private val pointSerializer = JsonSerializer<Point> { p, _, _ -> JsonPrimitive("${p.x},${p.y}") }
    /**
     * Splits on a comma: "5,6" gives ["5","6"] and then Point(5,6).
     */
    private val pointDeserializer = JsonDeserializer { json, _, _ ->
        json.asString.split(",").let { Point(it[0].toInt(), it[1].toInt()) }
    }

    private fun gsonWith(factory: DelegatingTypeAdapter.SingleTypeAdapterFactory) =
        GsonBuilder().registerTypeAdapterFactory(factory).create()

    @Test
    fun singleTypeFactoryUsesTheGivenSideAndGsonForTheOther() {
        val pointType = TypeToken.get(Point::class.java)
        val writing = gsonWith(DelegatingTypeAdapter.SingleTypeAdapterFactory(pointSerializer, pointType, false, null))
        assertEquals("\"1,2\"", writing.toJson(Point(1, 2)))
        // With only a serializer given, reading falls back to Gson's reflective field form
        // {"x":3,"y":4}.
        assertEquals(Point(3, 4), writing.fromJson("""{"x":3,"y":4}""", Point::class.java))

        val reading = gsonWith(DelegatingTypeAdapter.SingleTypeAdapterFactory(pointDeserializer, pointType, false, null))
        assertEquals(Point(5, 6), reading.fromJson("\"5,6\"", Point::class.java))
        assertEquals("""{"x":1,"y":2}""", reading.toJson(Point(1, 2)))
    }

    @Test
    fun singleTypeFactoryMatchingAndNulls() {
        // A raw-type match takes List<String> for List.
        val joined = JsonSerializer<List<*>> { list, _, _ -> JsonPrimitive(list.joinToString("+")) }
        val raw = gsonWith(DelegatingTypeAdapter.SingleTypeAdapterFactory(joined, TypeToken.get(List::class.java), true, null))
        assertEquals("\"a+b\"", raw.toJson(listOf("a", "b"), object : TypeToken<List<String>>() {}.type))
        val exact = gsonWith(DelegatingTypeAdapter.SingleTypeAdapterFactory(joined, TypeToken.get(List::class.java), false, null))
        assertEquals("""["a","b"]""", exact.toJson(listOf("a", "b"), object : TypeToken<List<String>>() {}.type))

        // A hierarchy type takes its subtypes: a Number deserializer reads Integer.
        var calls = 0
        val doubled = JsonDeserializer<Number> { json, _, _ -> calls++; json.asInt * 2 }
        val hierarchy = gsonWith(DelegatingTypeAdapter.SingleTypeAdapterFactory(doubled, null, false, Number::class.java))
        // "21" is read as 21 and doubled to 42; Integer is a subtype of Number, so the hierarchy
        // type matches it.
        assertEquals(42, hierarchy.fromJson("21", Int::class.javaObjectType))
        assertNull(hierarchy.fromJson("null", Int::class.javaObjectType))
        assertEquals(1, calls)

        // A String is neither a JsonSerializer nor a JsonDeserializer, so construction is expected
        // to fail.
        assertThrows(IllegalArgumentException::class.java) {
            DelegatingTypeAdapter.SingleTypeAdapterFactory("neither", null, false, Any::class.java)
        }
    }

    @Test
    fun serializerAnnotationIsReadByReflection() {
        // getAnnotation only finds annotations retained at runtime; value is a KClass, and .java
        // turns it into the Class to compare.
        val onType = Annotated::class.java.getAnnotation(SerializerAnnotation::class.java)
        assertEquals(Point::class.java, onType.value.java)
        assertTrue(onType.nullSafe)
        val onField = Annotated::class.java.getDeclaredField("name").getAnnotation(SerializerAnnotation::class.java)
        assertEquals(String::class.java, onField.value.java)
        assertEquals(false, onField.nullSafe)
    }
}
