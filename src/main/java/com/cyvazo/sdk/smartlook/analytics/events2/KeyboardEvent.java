/*
 * Keyboard change record stamped with wall-clock time at construction; SessionData later offsets
 * time by sessionCrop and scales frame in place.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

public final class KeyboardEvent {
    public static final String KEYBOARD_VISIBLE = "show";
    public static final String KEYBOARD_HIDDEN = "hide";
    public static final String KEYBOARD_CHANGED = "change";
    public String type;
    public ViewFrame frame;
    public long time;

    @SuppressWarnings("WeakerAccess")
    public KeyboardEvent(String type, ViewFrame frame) {
        this.type = type;
        this.frame = frame;
        this.time = System.currentTimeMillis();
    }
}
