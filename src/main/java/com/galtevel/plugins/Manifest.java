/*
 * Holds the C2D_MESSAGE permission name under this app's package prefix.
 */
package com.galtevel.plugins;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.galtevel.plugins.permission.C2D_MESSAGE";
    }
}
