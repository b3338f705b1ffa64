package com.fr.invoke;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Stand-in for the host's reflection helper: sets a field, private ones too, through commons-lang3.
 */
public class Reflect {
    private final Object object;

    private Reflect(Object object) {
        this.object = object;
    }

    public static Reflect on(Object object) {
        return new Reflect(object);
    }

    public Reflect set(String name, Object value) {
        try {
            FieldUtils.writeField(object, name, value, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
}
