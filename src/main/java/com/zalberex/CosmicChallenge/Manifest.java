/*
 * Holds a permission name as a compile-time string constant.
 */
package com.zalberex.CosmicChallenge;

public final class Manifest {
	
	public static final class permission {
        public static final String C2D_MESSAGE = "com.fennelia.sdk.permission.C2D_MESSAGE";
    }

}
