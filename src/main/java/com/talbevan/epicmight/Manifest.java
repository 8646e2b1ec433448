/*
 * Defines the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.talbevan.epicmight;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talbevan.mobitva.unity.permission.C2D_MESSAGE";
    }
}
