/*
 * Holds the string name of the app's C2D_MESSAGE permission as a constant.
 */
package com.brirarel.brirarel;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE="com.brirarel.brirarel.permission.C2D_MESSAGE";
	}
}
