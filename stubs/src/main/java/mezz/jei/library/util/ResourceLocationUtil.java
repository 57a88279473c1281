// Stand-in for JEI's ResourceLocationUtil: turns arbitrary text into a valid resource location path.
package mezz.jei.library.util;

import java.util.Locale;

public final class ResourceLocationUtil {
    private ResourceLocationUtil() {
    }

    public static String sanitizePath(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        StringBuilder sanitized = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            boolean valid = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '.' || c == '-' || c == '/';
            sanitized.append(valid ? c : '_');
        }
        return sanitized.toString();
    }
}
