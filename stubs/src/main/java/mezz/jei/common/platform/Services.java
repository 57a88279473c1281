// Stand-in for JEI's Services: finds the platform helper, by ServiceLoader or JEI Forge's PlatformHelper class.
package mezz.jei.common.platform;

import java.util.ServiceLoader;

public final class Services {
    public static final IPlatformHelper PLATFORM = load();

    private Services() {
    }

    private static IPlatformHelper load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (IPlatformHelper helper : ServiceLoader.load(IPlatformHelper.class, loader)) {
            return helper;
        }
        // JEI uses ServiceLoader alone; this stub falls back to Forge's PlatformHelper
        // reflectively.
        try {
            Class<?> type = Class.forName("mezz.jei.forge.platform.PlatformHelper", true, Services.class.getClassLoader());
            return (IPlatformHelper) type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No JEI platform helper found", e);
        }
    }
}
