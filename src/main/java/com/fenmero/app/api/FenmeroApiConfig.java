/*
 * Holds one compile-time boolean constant per API unit, each set to false, in a final class with
 * no other members.
 */
package com.fenmero.app.api;

/**
 * <p>Fenmero API ユニット毎の使用フラグ</p>
 *
 * <ul>
 *     <li>必要：true</li>
 *     <li>不要：false</li>
 * </ul>
 */
public final class FenmeroApiConfig {
    /**
     * Java inlines these constant values into any code that reads them, so changing one takes
     * effect only after that code is recompiled.
     */
    public static final boolean HAVE_API_BARCODE = false;
    public static final boolean HAVE_API_BLEUCODE = false;
    public static final boolean HAVE_API_GEOFENCING = false;
    public static final boolean HAVE_API_GEOPLA = false;
    public static final boolean HAVE_API_GEOPOP = false;
    public static final boolean HAVE_API_CLOUDPREFERENCES = false;
    public static final boolean HAVE_API_GOOGLEANALYTICS = false;
    public static final boolean HAVE_API_IBEACON = false;
    public static final boolean HAVE_API_POPINFO = false;
    public static final boolean HAVE_API_IDFA = false;
}
