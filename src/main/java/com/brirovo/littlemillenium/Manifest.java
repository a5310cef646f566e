/*
 * Declares custom permission name strings; inside this package an unqualified Manifest resolves to
 * this class, not android.Manifest.
 */
package com.brirovo.littlemillenium;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brirovo.littlemillenium.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="in.wptrafficanalyzer.locationwaypointmapv2.permission.MAPS_RECEIVE";
    }
}
