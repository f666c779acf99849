/*
 * Global numeric settings and one server base string: expansion-file version, repeat and test
 * values per speed, lecture bounds, font range and default, and a repeat ceiling.
 */
package com.cyberix.pattern500alite.utils;

public class MACRO {
    public static final String SERVER_URL = "http://203.0.113.10/pattern/";
    /**
     * Passed as the main-version argument when OBBDataSource opens the expansion zip.
     */
    public static final int OBB_VERSION = 38;
    public static final int REPEAT_FAST = 5;
    public static final int REPEAT_NORMAL = 120;
    public static final int REPEAT_SLOW = 180;
    public static final int TEST_NORMAL = 200;
    public static final int TEST_FAST = 150;
    public static final int TEST_SLOW = 300;

    //number
    public static final int FIRST_LECTURE = 1;
    public static final int LAST_LECTURE = 20;


    //font
    public static final int FONT_MIN = 17;
    public static final int FONT_MAX = 23;

    //default
    public static final int DEFAULT_FONT = 17;

    public static final int MAX_REPEAT = 50;
}
