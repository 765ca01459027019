package plan;

import android.content.Context;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.CustomApplication;
import com.prirovo.healthcare.DataTypes.PlanProgress;

import java.util.List;

import app.data.ChallengeResultStore;
import app.data.PlanDataStore;
import app.ui2.HostActivity;
import data.DatabaseHelper;

/**
 * The signed-in user's six-week plan as a whole.
 */
public class PlanManager {
    public static final PlanManager INSTANCE = new PlanManager();

    /**
     * The latest plan is finished once its discovery stage has results: at least four challenge results between its
     * start and its last active day, as the plan tab counts them.
     */
    public boolean isPlanFinished() {
        Context context = CustomApplication.getAppContext();
        int userId = AppUtils.getUserId(context);
        DatabaseHelper database = DatabaseHelper.getInstance(context, "user" + userId);
        List<PlanProgress> progress = new PlanDataStore(new HostActivity() {
            public DatabaseHelper getSession() { return database; }
            public Context getApplicationContext() { return context; }
            public int getUserId() { return userId; }
        }).getAllProgress();
        if (progress.isEmpty()) {
            return false;
        }
        return new ChallengeResultStore(context, userId)
                .getResultsInRange(progress.get(0).started_on, progress.get(0).active_on).size() >= 4;
    }
}
