/*
 * Holds the score rise for one challenge, either computed from the f_score values of a list of
 * Test objects or given directly by the second constructor.
 */
package com.prirovo.healthcare.DataTypes;

import java.util.ArrayList;
import java.util.List;

public class ChallengeResult {
    public int uid;
    public long challenge_created_on;
    public float result;

    public ChallengeResult(int uid, long challenge_created_on, List<Test> tests){
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.result = calculateResult(tests);
    }

    public ChallengeResult(int uid, long challenge_created_on, float result){
        this.uid = uid;
        this.challenge_created_on = challenge_created_on;
        this.result = result;
    }


    /**
     * An empty list yields 0. Ties for the peak keep the latest position, because the backward
     * scan replaces max only on a strictly greater score. For scores [2, 5, 1, 5, 3] the peak is 5
     * at index 3, the lowest earlier score is 1, and the result is 4; a peak at index 0 gives 0.
     */
    public float calculateResult(List<Test> tests){
        if(tests.size() == 0){
            return 0.0f;
        } else {
            float max;
            float min;

            List scores = new ArrayList<Float>();
            for (Test test: tests) {
                scores.add(test.f_score);
            }

            // Latest peak score, then the lowest score before it.
            max = (float)scores.get(scores.size()-1);
            int index = scores.size()-1;
            for (int i = scores.size()-1; i >= 0; i--) {
                if((float)scores.get(i) > max){
                    max = (float)scores.get(i);
                    index = i;
                }
            }

            min = max;
            for (int i = index-1; i >= 0; i--){
                if((float)scores.get(i) < min){
                    min = (float)scores.get(i);
                }
            }

            return max-min;
        }
    }
}
