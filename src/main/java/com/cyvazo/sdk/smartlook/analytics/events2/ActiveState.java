package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * Whether a screen appeared or went away.
 */
public enum ActiveState {
    /**
     * Renaming a constant changes its name() and any text built from it.
     */
    start,
    stop
}
