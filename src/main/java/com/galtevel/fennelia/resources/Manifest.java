/*
 * Holds the C2D_MESSAGE permission name under the com.fennelia.sdk prefix.
 */
package com.galtevel.fennelia.resources;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.fennelia.sdk.permission.C2D_MESSAGE";
    }
}
