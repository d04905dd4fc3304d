package com.cyvazo.sdk.smartlook.util;

import com.cyvazo.sdk.smartlook.analytics.overlay.WindowScreenshot;

import java.lang.reflect.Field;

public abstract class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Reads a field, private ones included, declared by the object's class or one of its
     * superclasses.
     */
    public static Object getFieldValue(String fieldName, Object object) throws NoSuchFieldException, IllegalAccessException {
        // A null object throws NullPointerException here, before any lookup.
        Field field = WindowScreenshot.findField(fieldName, object.getClass());
        // Needed for private fields, which field.get would otherwise refuse.
        field.setAccessible(true);
        return field.get(object);
    }
}
