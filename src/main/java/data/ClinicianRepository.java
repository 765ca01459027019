package data;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ClinicianPref;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;
import com.prirovo.healthcare.DataTypes.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * The clinician's requests for the signed-in patient: their preference values, the pending
 * request and the challenge it asks for.
 */
public class ClinicianRepository {

    /**
     * The preference values of every stored request.
     */
    public List<ClinicianPref> getPrefs() {
        List<ClinicianPref> prefs = new ArrayList<>();
        for (ClinicianRequest request : new ClinicianRequestSource().load()) {
            prefs.addAll(request.getCl_pref_vals());
        }
        return prefs;
    }

    /**
     * Whether the clinician's requests have been downloaded.
     */
    public boolean isSynced() {
        return new ClinicianRequestSource().hasRequests();
    }

    /**
     * The newest request of the source that is still pending, or null.
     */
    public ClinicianRequest fetchRequest(ClinicianRequestSource source) {
        for (ClinicianRequest request : source.load()) {
            if (request.getIsPending()) {
                return request;
            }
        }
        return null;
    }

    /**
     * The challenge a request asks for: its title names the sugar (glucose, lactulose ...); a
     * title matching none is a custom challenge. Null without a request.
     */
    public Challenge findChallenge(ClinicianRequest request) {
        if (request == null) {
            return null;
        }
        String title = request.getChallengeTitle() == null ? "" : request.getChallengeTitle();
        int foodId = Challenge.CUSTOM_FOOD_ID;
        int[] ids = {Challenge.GLUCOSE_FOOD_ID, Challenge.LACTULOSE_FOOD_ID, Challenge.FRUCTOSE_FOOD_ID,
                Challenge.LACTOSE_FOOD_ID, Challenge.SORBITOL_FOOD_ID, Challenge.INULIN_FOOD_ID};
        for (int id : ids) {
            if (title.equalsIgnoreCase(Challenge.getFodmapTitle(id))) {
                foodId = id;
                break;
            }
        }
        return new Challenge(AppUtils.getUserId(), System.currentTimeMillis(), foodId, title, 0, Units.LABEL.get(2));
    }
}
