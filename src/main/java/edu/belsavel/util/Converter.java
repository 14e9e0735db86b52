package edu.belsavel.util;

import java.util.Date;

/**
 * Conversions between time scales.
 */
public class Converter {

    /** Julian Date of 1970-01-01 00:00 UTC, where Java time starts. */
    private static final double JD_1970 = 2440587.5;

    /** The Julian Date of the date. */
    public static double convertDateToJD(Date date) {
        // 86400000 ms is one day. Date(0) gives 2440587.5, and Date(86400000) gives 2440588.5.
        return JD_1970 + date.getTime() / 86400000.0;
    }
}
