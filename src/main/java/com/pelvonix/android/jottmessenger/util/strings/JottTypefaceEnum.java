/*
 * Maps named interface icons to fixed single-character strings kept in str. All 21 strings are
 * distinct, so each constant has its own character.
 */
package com.pelvonix.android.jottmessenger.util.strings;

public enum JottTypefaceEnum {

    CHAR_BACK("a"),
    CHAR_ADD_CONTACT_DEFAULT("r"),
    CHAR_ADD_CONTACT_ACTIVE("q"),
    CHAR_IGNORE_CONTACT_DEFAULT("h"),
    CHAR_IGNORE_CONTACT_ACTIVE("g"),
    CHAR_CHAT("f"),
    CHAR_SYNC_CONTACT("t"),
    CHAR_LINK_IG("l"),
    CHAR_HEART("k"),
    CHAR_TIMER("z"),
    CHAR_TIMER_NO_COUNT("j"),
    CHAR_TIMER_5("A"),
    CHAR_TIMER_10("B"),
    CHAR_TIMER_15("C"),
    CHAR_TIMER_20("I"),
    CHAR_AIRCHAT_LOGO("E"),
    CHAR_AIRCHAT_OUTER_CIRCLE("F"),
    CHAR_AIRCHAT_MID_CIRCLE("G"),
    CHAR_AIRCHAT_INNER_CIRCLE("H"),
    RECENT_STICKERS("M"),
    GALLERY("w");

    /**
     * Read directly by callers; only the constructor sets it.
     */
    public String str;

    JottTypefaceEnum(String str) {
        this.str = str;
    }

}
