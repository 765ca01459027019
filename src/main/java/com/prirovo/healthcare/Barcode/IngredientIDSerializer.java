/*
 * Converts an ingredient ID to and from one JSON primitive for Gson. Reading builds the ID from an
 * int when the text parses as one, and from the raw string otherwise. Writing emits fid or cid
 * depending on isFood(). The public Type field is the token to use when registering this adapter
 * for the nested type.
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

public class IngredientIDSerializer implements JsonSerializer<Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID>, JsonDeserializer<Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID> {

    public static Type ingredientIdType = new TypeToken<Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID>() {}.getType();

    @Override
    public Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        try {
            // A value such as "42" takes the int constructor, while "abc" throws
            // NumberFormatException and falls through to the string constructor below.
            return new Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID(Integer.parseInt(json.getAsString()));
        }
        catch (NumberFormatException nfe) {
            return new Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID(json.getAsString());
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Override
    public JsonElement serialize(Prediction.IngredientDetails.MatchedIngredientsDesc.IngredientID src, Type typeOfSrc, JsonSerializationContext context) {
        if (src.isFood())
            return new JsonPrimitive(src.fid);
        else
            return new JsonPrimitive(src.cid);
    }
}
