// Stand-in for JEI's ErrorUtil: argument checks for API calls.
package mezz.jei.common.util;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

public final class ErrorUtil {
    private ErrorUtil() {
    }

    public static <T> T checkNotNull(@Nullable T object, String name) {
        if (object == null) {
            throw new NullPointerException(name + " must not be null.");
        }
        return object;
    }

    public static <T> void checkNotEmpty(@Nullable Collection<T> values, String name) {
        checkNotNull(values, name);
        if (values.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty.");
        }
        for (T value : values) {
            checkNotNull(value, name + " element");
        }
    }
}
