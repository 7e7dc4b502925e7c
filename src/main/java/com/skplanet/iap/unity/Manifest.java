/*
 * Holds the billing permission name as a constant string.
 */
package com.skplanet.iap.unity;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String INBILLING = "com.tmoney.vending.INBILLING";
    }
}
