// Stand-in for JEI's Translator: locale-aware lower-casing for search text.
package mezz.jei.common.util;

import java.util.Locale;

public final class Translator {
    private Translator() {
    }

    public static String toLowercaseWithLocale(String string) {
        return string.toLowerCase(Locale.getDefault());
    }
}
