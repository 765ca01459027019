/*
 * Maps the wrapper's date string to and from a JSON primitive for Gson. Writing sends the number 0
 * in place of the string "0" and the date text unchanged otherwise. Reading always takes the
 * element's string form, so a written 0 reads back as "0".
 */
package com.prirovo.healthcare.Barcode;

import com.prirovo.healthcare.DataTypes.Prediction;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PredictionDateTimeSerializer implements JsonSerializer<Prediction.DateTimeWrapper>, JsonDeserializer<Prediction.DateTimeWrapper> {

    public static Type dateTimeType = new TypeToken<Prediction.DateTimeWrapper>() {}.getType();

    @Override
    public JsonElement serialize(Prediction.DateTimeWrapper src, Type typeOfSrc, JsonSerializationContext context) {

        // send 0 instead of str 0
        if (src.date.equals("0"))
            return new JsonPrimitive(0);
        else
            return new JsonPrimitive(src.date);
    }

    @Override
    public Prediction.DateTimeWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // getAsString accepts both a JSON string and a JSON number, so either form produces the
        // same wrapper.
        return new Prediction.DateTimeWrapper(json.getAsString());
    }
}
