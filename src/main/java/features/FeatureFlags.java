package features;

import com.prirovo.healthcare.AppUtils;

/**
 * Features that depend on the user's state.
 */
public class FeatureFlags {
    public static final FeatureFlags instance = new FeatureFlags();

    /**
     * A practice reading is offered before a challenge until the user has taken a breath test.
     */
    public boolean isPracticeEnabled() {
        return AppUtils.shouldPracticeBreath();
    }
}
