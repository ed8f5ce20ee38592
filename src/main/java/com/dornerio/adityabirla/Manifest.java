/*
 * Exposes the app's package-scoped cloud messaging permission name as a string constant.
 */
package com.dornerio.adityabirla;

public final class Manifest {
    public static final class permission {
        /**
         * Google Cloud Messaging permission
         */
        public static final String C2D_MESSAGE = "com.dornerio.adityabirla.permission.C2D_MESSAGE";
    }
}
