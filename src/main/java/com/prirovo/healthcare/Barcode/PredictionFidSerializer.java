/*
 * Lets Gson read and write a long array that may appear either as a JSON array or as a single bare
 * number. Reading first tries the array form and falls back to a one-element array when the
 * element is not an array. Writing mirrors this, so a one-element array comes out as a plain
 * number.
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

public class PredictionFidSerializer implements JsonSerializer<long[]>, JsonDeserializer<long[]> {

    public static Type fidArrayType = new TypeToken<long[]>() {}.getType();

    @Override
    public long[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException  {

        try {

            JsonArray arr = json.getAsJsonArray();

            int arrLength = arr.size();
            long[] fids = new long[arrLength];
            for (int i=0;i<arrLength;i++) {

                fids[i] = arr.get(i).getAsLong();
            }
            return fids;
        }
        catch (IllegalStateException ise) {

            long[] fids = new long[1];
            fids[0] = json.getAsLong();
            return fids;
        }
    }

    @Override
    public JsonElement serialize(long[] src, Type typeOfSrc, JsonSerializationContext context) {

        // A single fid is written as a bare number so that it reads back through the fallback
        // above, and an empty array is written as [].
        if (src.length == 1)
            return new JsonPrimitive(src[0]);
        else {
            JsonArray arr = new JsonArray(src.length);
            for (long l : src) {
                arr.add(l);
            }
            return arr;
        }
    }
}
