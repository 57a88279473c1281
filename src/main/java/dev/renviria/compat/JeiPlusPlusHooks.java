/*
 * Loads JeiPlusPlusBridge by name on every call, so this class refers to it only as a string;
 * errors of any kind, class loading included, are caught.
 */
package dev.renviria.compat;

import java.lang.reflect.Method;

/**
 * Reaches the bridge reflectively; any failure yields null.
 */
public final class JeiPlusPlusHooks {
    private JeiPlusPlusHooks() {
    }

    public static Object recipeTreePress(Object layouts, Object input) {
        try {
            Class<?> bridge = Class.forName("dev.renviria.compat.JeiPlusPlusBridge");
            Method press = bridge.getMethod("recipeTreePress", Object.class, Object.class);
            return press.invoke(null, layouts, input);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
