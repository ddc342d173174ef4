/*
 * Holds the maps-receive permission name as a string constant.
 */
package com.welvazo.thaiilertu;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.welvazo.thaiilertu.permission.MAPS_RECEIVE";
    }
}
