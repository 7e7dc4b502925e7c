/*
 * Permission names as string constants: one for cloud-to-device messages, one for in-app billing.
 */
package com.welvolio.sdgundam;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welvolio.sdgundam.permission.C2D_MESSAGE";
        public static final String INBILLING="com.tmoney.vending.INBILLING";
    }
}
