// Stand-in for ModLauncher's Launcher: boots the transformation services and launch plugins (Mixin's) and runs game code in a TransformingClassLoader.
package cpw.mods.modlauncher;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.IncompatibleEnvironmentException;
import cpw.mods.modlauncher.api.TypesafeMap;
import cpw.mods.modlauncher.serviceapi.ILaunchPluginService;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.mixin.Mixins;

public class Launcher {
    // ModLauncher API version reported to services (Forge 1.20.1 runs ModLauncher 10).
    static final String SPEC_VERSION = "10.0";
    private static final Logger LOGGER = LogManager.getLogger();

    public static Launcher INSTANCE;

    final Map<String, ILaunchPluginService> launchPlugins = new LinkedHashMap<>();
    private final TypesafeMap blackboard = new TypesafeMap();
    private final Environment environment = new Environment(this);
    private TransformingClassLoader classLoader;

    private Launcher(String launchTarget) {
        INSTANCE = this;
        // Fixed at "10.0" here, whereas ModLauncher fills this property from its API package's
        // specification version.
        environment.computePropertyIfAbsent(IEnvironment.Keys.MLSPEC_VERSION.get(), k -> SPEC_VERSION);
        environment.computePropertyIfAbsent(IEnvironment.Keys.LAUNCHTARGET.get(), k -> launchTarget);
    }

    public Environment environment() {
        return environment;
    }

    public TypesafeMap blackboard() {
        return blackboard;
    }

    /**
     * Boots once per JVM: services, class loader, the given mixin configs, launch plugins. A later call returns the
     * same launcher and only adds its mixin configs (Mixin takes them while no class has been mixed into yet).
     */
    public static synchronized Launcher boot(String launchTarget, List<String> mixinConfigs) {
        if (INSTANCE != null) {
            mixinConfigs.forEach(Mixins::addConfiguration);
            return INSTANCE;
        }
        Launcher launcher = new Launcher(launchTarget);
        launcher.start(mixinConfigs);
        return launcher;
    }

    private void start(List<String> mixinConfigs) {
        ClassLoader loader = Launcher.class.getClassLoader();
        for (ILaunchPluginService plugin : ServiceLoader.load(ILaunchPluginService.class, loader)) {
            launchPlugins.put(plugin.name(), plugin);
        }
        List<ITransformationService> services = new ArrayList<>();
        ServiceLoader.load(ITransformationService.class, loader).forEach(services::add);
        Set<String> names = new HashSet<>();
        services.forEach(service -> names.add(service.name()));
        LOGGER.info("ModLauncher stand-in: target {}, services {}, launch plugins {}",
                environment.getProperty(IEnvironment.Keys.LAUNCHTARGET.get()).orElse("?"), names, launchPlugins.keySet());
        services.removeIf(service -> {
            try {
                service.onLoad(environment, names);
                return false;
            } catch (IncompatibleEnvironmentException e) {
                LOGGER.error("Transformation service {} refused the environment: {}", service.name(), e.getMessage());
                return true;
            }
        });
        services.forEach(service -> service.initialize(environment));
        services.forEach(service -> service.beginScanning(environment));
        classLoader = new TransformingClassLoader(loader, launchPlugins.values());
        mixinConfigs.forEach(Mixins::addConfiguration);
        for (ILaunchPluginService plugin : launchPlugins.values()) {
            String reason = plugin.name();
            plugin.initializeLaunch(name -> classLoader.buildTransformedClassNodeFor(name, reason), new Path[0]);
        }
    }

    /**
     * Runs a class inside the TransformingClassLoader, which is the thread's context loader meanwhile: its
     * {@code public static void main(String[])}, or {@code run()} on a new instance when it is a Runnable.
     */
    public void launch(String className, String... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try {
            // ModLauncher starts the game through the launch handler named by the launch target;
            // here the target only fills a property, and the class to run is named directly.
            Class<?> target = Class.forName(className, true, classLoader);
            if (Runnable.class.isAssignableFrom(target)) {
                ((Runnable) target.getDeclaredConstructor().newInstance()).run();
            } else {
                target.getMethod("main", String[].class).invoke(null, (Object) args);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e.getCause() instanceof Exception cause ? cause : e;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    // Command line: [--launchTarget NAME] [--mixin.config FILE]... MAIN_CLASS [ARGS...]
    public static void main(String... args) throws Exception {
        String target = "forgeclient";
        List<String> configs = new ArrayList<>();
        int i = 0;
        for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            if (args[i].equals("--launchTarget")) {
                target = args[i + 1];
            } else if (args[i].equals("--mixin.config")) {
                configs.add(args[i + 1]);
            } else {
                throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (i >= args.length) {
            throw new IllegalArgumentException("Usage: [--launchTarget NAME] [--mixin.config FILE]... MAIN_CLASS [ARGS...]");
        }
        boot(target, configs).launch(args[i], Arrays.copyOfRange(args, i + 1, args.length));
    }
}
