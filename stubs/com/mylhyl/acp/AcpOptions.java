/*
 * Stand-in for the Acp permission library's options (com.mylhyl.acp), written for this project:
 * the permissions to check and the message shown when some are missing, built by
 * AcpOptions.Builder.
 */
package com.mylhyl.acp;

public class AcpOptions {

    private final String[] permissions;
    private final String deniedMsg;

    private AcpOptions(Builder builder) {
        permissions = builder.permissions;
        deniedMsg = builder.deniedMsg;
    }

    String[] getPermissions() {
        return permissions;
    }

    String getDeniedMsg() {
        return deniedMsg;
    }

    public static class Builder {
        private String[] permissions = new String[0];
        private String deniedMsg;

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        // The stand-in never asks the user, so there is no moment to show a rationale.
        public Builder setRationalMsg(String rationalMsg) {
            return this;
        }

        public Builder setDeniedMsg(String deniedMsg) {
            this.deniedMsg = deniedMsg;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(this);
        }
    }
}
