/*
 * Exposes one permission name as a compile-time string constant.
 */
package com.braridex.B34;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.braridex.B34.permission.C2D_MESSAGE";
    }
}
