/*
 * Sends a barcode lookup with the caller's parameters plus script name and credentials, and turns
 * the reply into a PredictionResponse for the camera view model. The result depends on the JSON
 * type of the reply's "prediction" field. An object is read through the wrapper as a Prediction,
 * an array becomes a PredictionError carrying the UPC, and anything else gives null. onPostExecute
 * maps null to DETECTING, and maps any response to SEARCHED before publishing it.
 */
package util;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.Barcode.DateTimeWrapperAdapter;
import com.prirovo.healthcare.Barcode.LongArrayAdapter;
import com.prirovo.healthcare.Barcode.camera.CameraViewModel;
import com.prirovo.healthcare.DataTypes.Prediction;
import com.prirovo.healthcare.DataTypes.PredictionError;
import com.prirovo.healthcare.DataTypes.PredictionResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up a scanned UPC on the server (params upc and uid). The reply's "prediction" is either
 * the food prediction (an object) or, when nothing was found, an error array; either is handed
 * to the view model. A failed request puts the scanner back to detecting.
 */
public class FoodSearchTask extends AsyncTask<Map<String, String>, Void, PredictionResponse> {
    private final CameraViewModel viewModel;

    public FoodSearchTask(CameraViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Builds a Gson that knows the app's long-array and date-time wrapper types. A new instance is
     * made on every call, and the feedback upload reuses it.
     */
    static Gson predictionGson() {
        return new GsonBuilder()
                .registerTypeAdapter(LongArrayAdapter.LONG_ARRAY_TYPE, new LongArrayAdapter())
                .registerTypeAdapter(DateTimeWrapperAdapter.DATE_TIME_WRAPPER_TYPE, new DateTimeWrapperAdapter())
                .create();
    }

    @SafeVarargs
    @Override
    protected final PredictionResponse doInBackground(Map<String, String>... params) {
        // The map is copied so that adding the script name and credentials does not alter the
        // caller's map.
        Map<String, String> data = new HashMap<>(params[0]);
        String upc = data.get("upc");
        data.put("script_name", "get_food_prediction.php");
        data.put("user_email", AppUtils.getUserEmail());
        data.put("user_password", AppUtils.getUserPassword());
        try {
            String reply = AppUtils.postData(data);
            // A reply that is not a JSON object, such as an empty string, makes the parser or
            // getAsJsonObject throw a runtime exception, which the catch below handles.
            JsonObject root = JsonParser.parseString(reply).getAsJsonObject();
            JsonElement prediction = root.get("prediction");
            Gson gson = predictionGson();
            if (prediction != null && prediction.isJsonObject()) {
                // The whole root is deserialized rather than just the field, because the wrapper
                // class holds prediction as a member.
                return gson.fromJson(root, Prediction.PredictionWrapper.class).prediction;
            } else if (prediction != null && prediction.isJsonArray()) {
                // The array elements are kept as generic Objects. The request's upc is stored
                // alongside them so the error sheet can show it.
                return new PredictionError(gson.fromJson(prediction, Object[].class), upc);
            }
            // Reached when prediction is missing, a JSON null or a primitive.
            Log.e("FM", "Food scanner: unexpected reply " + reply);
        } catch (IOException | RuntimeException e) {
            Log.e("FM", " !!! HTTP POST to look up scanned food failed !!! " + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PredictionResponse response) {
        // Null covers failed requests, unparseable replies and unexpected shapes. Going back to
        // DETECTING lets scanning resume rather than leaving the workflow stuck.
        if (response == null) {
            viewModel.setWorkflowState(CameraViewModel.WorkflowState.DETECTING);
            return;
        }
        viewModel.setWorkflowState(CameraViewModel.WorkflowState.SEARCHED);
        viewModel.predictionResponse.setValue(response);
    }
}
