package com.pelsaza.travialib;

public final class Manifest
{
	public static final class permission
	{
        /**
         * Same string as the global package's constant; change both together.
         */
        public static final String C2D_MESSAGE = "com.pelsaza.travia.global.permission.C2D_MESSAGE";
	}
}
