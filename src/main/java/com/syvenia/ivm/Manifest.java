/*
 * Holds the app's custom message permission name as a constant for code to reference.
 */
package com.syvenia.ivm;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.syvenia.ivm.permission.JPUSH_MESSAGE";
    }
}
