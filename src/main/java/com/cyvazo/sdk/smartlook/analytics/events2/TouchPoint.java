package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * One pointer of a touch in screen coordinates; id is the pointer id, or the time of the touch.
 */
public final class TouchPoint {
    /**
     * Public ints so SessionData can scale them in place; any fraction is dropped.
     */
    public int x;
    public int y;
    @SuppressWarnings("FieldCanBeLocal")
    private long id;

    public TouchPoint(int x, int y, long id) {
        this.x = x;
        this.y = y;
        this.id = id;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
