/*
 * Publishes one permission name as a string constant.
 */
package com.jallenia.weddar;

public final class Manifest {
    public static final class permission {
        /**
         * The value is prefixed with the package name.
         */
        public static final String C2D_MESSAGE="com.jallenia.weddar.permission.C2D_MESSAGE";
    }
}
