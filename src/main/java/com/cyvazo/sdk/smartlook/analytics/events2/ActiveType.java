package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * Kind of screen that appeared: an activity or a fragment.
 */
public enum ActiveType {
    /**
     * Renaming a constant changes its name() and any text built from it.
     */
    activity,
    fragment
}
