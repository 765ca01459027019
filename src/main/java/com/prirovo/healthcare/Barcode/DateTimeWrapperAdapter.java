/*
 * Gson adapter that converts Prediction.DateTimeWrapper to and from JSON. Any JSON primitive is
 * read in its string form, so the number 0 becomes the date "0"; writing turns "0" back into the
 * number 0 and any other date into a JSON string, so both forms round-trip.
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

public class DateTimeWrapperAdapter implements JsonSerializer<Prediction.DateTimeWrapper>,
        JsonDeserializer<Prediction.DateTimeWrapper> {

    /**
     * Type token to pass along with this adapter when registering it with Gson.
     */
    public static Type DATE_TIME_WRAPPER_TYPE = new TypeToken<Prediction.DateTimeWrapper>() {
    }.getType();

    @Override
    public Prediction.DateTimeWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        return new Prediction.DateTimeWrapper(json.getAsString());
    }

    @Override
    public JsonElement serialize(Prediction.DateTimeWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        // the date "0" is written as the number 0
        if (src.date.equals("0")) {
            return new JsonPrimitive(0);
        } else {
            return new JsonPrimitive(src.date);
        }
    }
}
