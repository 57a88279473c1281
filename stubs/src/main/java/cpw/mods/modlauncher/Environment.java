// Stand-in for ModLauncher's Environment: the launcher's typed properties and its launch plugins by name.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.TypesafeMap;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.util.Optional;
import java.util.function.Function;

public final class Environment implements IEnvironment {
    private final TypesafeMap properties = new TypesafeMap();
    private final Launcher launcher;

    Environment(Launcher launcher) {
        this.launcher = launcher;
    }

    @Override
    public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
        return properties.get(key);
    }

    public <T> T computePropertyIfAbsent(TypesafeMap.Key<T> key, Function<? super TypesafeMap.Key<T>, ? extends T> valueFunction) {
        return properties.computeIfAbsent(key, valueFunction);
    }

    @Override
    public Optional<ILaunchPluginService> findLaunchPlugin(String name) {
        return Optional.ofNullable(launcher.launchPlugins.get(name));
    }
}
