/*
 * Holds the custom permission name as a constant for code to reference.
 */
package com.oblanex.brick;

public final class Manifest {
	public static final class permission {
		public static final String GOLDENEYE_SECURITY = "com.oblanex.brick.permission.GOLDENEYE_SECURITY";
	}
}
