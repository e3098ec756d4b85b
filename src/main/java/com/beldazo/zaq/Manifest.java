/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.beldazo.zaq;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.beldazo.zaq.permission.C2D_MESSAGE";
    }
}
