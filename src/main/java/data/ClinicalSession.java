package data;

import android.preference.PreferenceManager;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.DataTypes.ClinicianRequest;

import java.util.List;

/**
 * The clinical flow's view of the patient: clinical mode, the tests the clinician assigned, and
 * whether the next breath test is a practice one.
 */
public class ClinicalSession {
    private final ClinicianRepository repository = new ClinicianRepository();

    public boolean isClinicalMode() {
        return AppUtils.isClinicalMode();
    }

    /**
     * The breath flow reads this flag to treat the next breath test as practice.
     */
    public void setPracticeTest(boolean practice) {
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getAppContext()).edit()
                .putBoolean("practice breath is in progress", practice).apply();
    }

    public List<ClinicianRequest> getAssignedTests() {
        return new ClinicianRequestSource().load();
    }

    public ClinicianRequest findClinicianRequest(ClinicianRequestSource source) {
        return repository.fetchRequest(source);
    }

    public Challenge getChallenge(ClinicianRequest request) {
        return repository.findChallenge(request);
    }
}
