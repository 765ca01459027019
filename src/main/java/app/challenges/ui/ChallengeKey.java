/*
 * Wraps a single string key in a public, non-final field.
 */
package app.challenges.ui;

public class ChallengeKey {

    public String key;

    public ChallengeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
