// Stand-in for ModLauncher's IEnvironment: the launch environment's typed properties and launch plugins.
package cpw.mods.modlauncher.api;

import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(TypesafeMap.Key<T> key);

    Optional<ILaunchPluginService> findLaunchPlugin(String name);

    final class Keys {
        // Specification version of the ModLauncher API; Mixin picks its ModLauncher service from it.
        public static final Supplier<TypesafeMap.Key<String>> MLSPEC_VERSION = key("mlspecVersion", String.class);
        // Name of the launch target, e.g. "forgeclient"; Mixin reads the side from it.
        public static final Supplier<TypesafeMap.Key<String>> LAUNCHTARGET = key("launchtarget", String.class);

        private Keys() {
        }

        private static <T> Supplier<TypesafeMap.Key<T>> key(String name, Class<? super T> type) {
            TypesafeMap.Key<T> key = new TypesafeMap.Key<>(name, type);
            return () -> key;
        }
    }
}
