/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant for code that checks or
 * requests it.
 */
package com.obterex.tf;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obterex.tf.permission.C2D_MESSAGE";
    }
}
