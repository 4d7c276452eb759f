/*
 * Holds permission name strings as public constants grouped under a nested permission class.
 */
package com.selvador.vpn;

public final class Manifest {

    public static final class permission {

        public static final String REMOTE_API = "com.selvador.vpn.REMOTE_API";
        public static final String C2D_MESSAGE = "com.selvador.permission.C2D_MESSAGE";
    }
}
