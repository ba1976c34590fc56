/*
 * Request codes that tag the permission requests started by Permissions23.
 */
package com.calrazo.screenoncall23;

public class Constants23 {
    public static final int CALL_REQUEST_CODE = 9901965;
    public static final int DRAW_REQUEST_CODE = 1010101;
}
