// Stand-in for FML's mod loading: constructs each @Mod class with its context, registers its
// @Mod.EventBusSubscriber classes, loads its configs and runs common setup; keeps the mods' scan data.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.ModFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class ModLoader {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final List<ModFile> MOD_FILES = new CopyOnWriteArrayList<>();

    private ModLoader() {
    }

    /**
     * Loads every mod on the classpath, then the mods given as class folders (as a development
     * environment names them); configs live in {@code gameDir/config}.
     */
    public static void loadMods(Path gameDir, List<ModFile> modClasses) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Map<String, FMLJavaModLoadingContext> contexts = new HashMap<>();
        MOD_FILES.addAll(ModFile.discover(loader));
        MOD_FILES.addAll(modClasses);
        for (ModFile file : MOD_FILES) {
            List<Class<?>> subscribers = new ArrayList<>();
            for (String className : file.classNames()) {
                String annotation = annotationOf(loader, className, Set.of(MOD, SUBSCRIBER));
                if (annotation == null) {
                    continue;
                }
                Class<?> type = load(loader, className);
                if (annotation.equals(MOD)) {
                    String modId = type.getAnnotation(Mod.class).value();
                    FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
                    contexts.put(modId, context);
                    construct(type, context);
                } else {
                    subscribers.add(type);
                }
            }
            for (Class<?> type : subscribers) {
                Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                if (!List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                    continue;
                }
                IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD
                        ? contexts.get(subscriber.modid().isEmpty() ? file.modIds().get(0) : subscriber.modid()).getModEventBus()
                        : MinecraftForge.EVENT_BUS;
                bus.register(type);
            }
        }
        for (FMLJavaModLoadingContext context : contexts.values()) {
            for (ModConfig config : context.getConfigs()) {
                // Every registered config, server ones included, is read from gameDir/config here,
                // before common setup. FML reads a server config from each world's serverconfig
                // folder only when a server starts.
                loadConfig(gameDir.resolve("config").resolve(config.getFileName()), config);
                context.getModEventBus().post(new ModConfigEvent.Loading(config));
            }
        }
        // One event instance is shared by all mods and posted to their buses one after another on
        // this thread. FML dispatches common setup to the mods in parallel, one event per mod.
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        contexts.values().forEach(context -> context.getModEventBus().post(setup));
        setup.runEnqueuedWork();
    }

    private static void loadConfig(Path file, ModConfig config) {
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        data.load();
        config.getSpec().setConfig(data);
        LOGGER.info("Loaded {} config file {}", config.getType().extension(), file);
    }

    /** The classes of the loaded mods that carry the annotation, as FML's scan data lists them. */
    public static List<String> annotatedClasses(Class<? extends Annotation> annotation) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        Set<String> wanted = Set.of(Type.getDescriptor(annotation));
        return MOD_FILES.stream().flatMap(file -> file.classNames().stream())
                .filter(className -> annotationOf(loader, className, wanted) != null).toList();
    }

    /** The first of the wanted annotations a class carries, read from its bytes. */
    private static String annotationOf(ClassLoader loader, String className, Set<String> wanted) {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            String[] found = new String[1];
            // Only annotations on the class itself are visited, while FML's scan data also records
            // annotations on fields and methods.
            new ClassReader(in.readAllBytes()).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (wanted.contains(descriptor)) {
                        found[0] = descriptor;
                    }
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return found[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Class<?> load(ClassLoader loader, String className) {
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void construct(Class<?> type, FMLJavaModLoadingContext context) {
        try {
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == 1) {
                    constructor.newInstance(context);
                    return;
                }
            }
            type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + type.getName(), e);
        }
    }
}
