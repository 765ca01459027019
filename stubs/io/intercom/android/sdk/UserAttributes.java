// Stand-in for the Intercom SDK's user attributes (not served here).
package io.intercom.android.sdk;

public class UserAttributes {
    private final String name;
    private final String email;

    private UserAttributes(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * Keeps only a name and an email, while Intercom's builder also accepts other attributes.
     */
    public static class Builder {
        private String name;
        private String email;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(name, email);
        }
    }
}
