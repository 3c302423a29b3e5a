/*
 * Privacy levels for two streaming targets. The first three constants are YouTube options with
 * lowercase values, and the last four are Facebook options with uppercase values. Each constant
 * carries a string resource, an icon and a string value.
 */
package com.telveno.livestream.enums;

import com.telveno.livestream.R;

public enum Privacy {
    PUBLIC(R.string.privacy_yt_public, "public", R.drawable.ic_web_white_48dp),//youtube
    UNLISTED(R.string.privacy_yt_unlisted, "unlisted", R.drawable.youtube_ic_lock_open2),//youtube
    PRIVATE(R.string.privacy_yt_private, "private", R.drawable.youtube_ic_lock_outline),//youtube

    EVERYONE(R.string.privacy_fb_public, "EVERYONE", R.drawable.ic_web_white_48dp),//facebook
    ALL_FRIENDS(R.string.privacy_fb_friends, "ALL_FRIENDS", R.drawable.ic_group_white_24dp), //facebook
    FRIENDS_OF_FRIENDS(R.string.privacy_fb_friends_of_friends, "FRIENDS_OF_FRIENDS", R.drawable.ic_people_outline_white_24dp), //facebook
    SELF(R.string.privacy_fb_self, "SELF", R.drawable.youtube_ic_lock_outline); //facebook

    public final int description;
    public final int drawable;
    public final String value;

    Privacy(int description, String value, int drawable) {
        this.description = description;
        this.value = value;
        this.drawable = drawable;
    }

    /**
     * Any ordinal outside the range, such as -1 or 7, falls back to UNLISTED.
     */
    public static Privacy fromInt(int value) {
        for (Privacy privacy : Privacy.values()) {
            if (privacy.ordinal() == value)
                return privacy;
        }
        return UNLISTED;
    }

    /**
     * True for every constant except the three YouTube ones, so a newly added constant counts as
     * Facebook by default.
     */
    public static boolean isFBVal(Privacy privacy) {
        return privacy != PRIVATE && privacy != UNLISTED && privacy != PUBLIC;
    }

    public int getDescription() {
        return description;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getValue() {
        return value;
    }
}
