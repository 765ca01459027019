/*
 * Gson adapter that lets a long[] appear in JSON either as an array or as a single number. Reading
 * accepts both forms, and writing emits a plain number for a one-element array and a JSON array
 * otherwise, so [3, 9] round-trips as an array and {42} is written as 42.
 */
package com.prirovo.healthcare.Barcode;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class LongArrayAdapter implements JsonSerializer<long[]>, JsonDeserializer<long[]> {

    public static Type LONG_ARRAY_TYPE = new TypeToken<long[]>() {
    }.getType();

    @Override
    public long[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        long[] timesAsLong;
        try {
            // getAsJsonArray throws IllegalStateException when the element is not an array, which
            // sends a lone number such as 42 to the catch branch, giving {42}.
            JsonArray timesAsJsonArray = json.getAsJsonArray();
            timesAsLong = new long[timesAsJsonArray.size()];
            for (int i = 0; i < timesAsLong.length; i++) {
                timesAsLong[i] = timesAsJsonArray.get(i).getAsLong();
            }
        } catch (IllegalStateException e) {
            // not an array: a single number
            timesAsLong = new long[] {json.getAsLong()};
        }
        return timesAsLong;
    }

    @Override
    public JsonElement serialize(long[] src, Type typeOfSrc, JsonSerializationContext context) {
        // a single value is written as a plain number
        if (src.length == 1) {
            return new JsonPrimitive(src[0]);
        }
        // An empty array stays an empty JSON array and is never written as a number.
        JsonArray times = new JsonArray(src.length);
        for (long time : src) {
            times.add(time);
        }
        return times;
    }
}
