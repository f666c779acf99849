/*
 * Shared int codes and string keys: three color codes, two selection types and three speeds, each
 * group numbered from 0, plus key strings for intents, preferences, gender markers and settings.
 */
package com.cyberix.pattern500alite.utils;

public class Constants {
    public static final int COLOR_WHITE = 0;
    public static final int COLOR_GREEN = 1;
    public static final int COLOR_PINK = 2;

    public static final int type_all = 0;
    public static final int type_selected = 1;

    /**
     * Codes rise with speed, 0 slow to 2 fast; separate groups reuse 0 to 2, so only the group
     * decides what a value means.
     */
    public static final int speed_slow = 0;
    public static final int speed_normal = 1;
    public static final int speed_fast = 2;

    public static final String INTENT_SPEED = "SPEED";
    public static final String INTENT_LECTURE = "LECTURENUM";
    public static final String INTENT_START = "START";
    public static final String INTENT_END = "END";
    public static final String INTENT_TYPE = "TYPE";
    public static final String INTENT_REPEAT = "REPEAT";

    public static final String PREF = "PatternPreferences";
    public static final String MALE = "m";
    public static final String FEMALE = "f";

    /**
     * Case differs between keys, e.g. "blackboard_color" but "FONT_SIZE", so lookups must use
     * these constants rather than retyped names.
     */
    public static final String BLACKBOARD_COLOR = "blackboard_color";
    public static final String AUTO_LOCK = "auto_lock";
    public static final String SLEEP_MODE = "sleep_mode";
    public static final String FONT_SIZE = "FONT_SIZE";
}
