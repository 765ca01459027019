package data;

import com.prirovo.healthcare.DataTypes.Symptom;

import java.util.LinkedHashMap;

import app.data.SymptomDao;

/**
 * The signed-in user's symptom log, for screens that are no HostActivity: SymptomDao on the user's database.
 */
public class SymptomRepository {

    /** The symptoms logged as occurring between from and to, by occurrence time. */
    public LinkedHashMap<Long, Symptom> getSymptomLogs(int uid, long from, long to) {
        return new SymptomDao(new DataStore().host).getSymptomsMap(uid, from, to, false);
    }
}
