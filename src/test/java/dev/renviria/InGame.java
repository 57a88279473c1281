package dev.renviria;

import cpw.mods.modlauncher.Launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;

/**
 * Runs each test method inside the game, as the host runs the mod: through ModLauncher's
 * TransformingClassLoader with the mod's mixins applied. Inside, {@link #client} starts the client
 * once and {@link #logged} reads what was logged since the test method began.
 */
public final class InGame implements InvocationInterceptor {

    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static Path gameDir;
    private static Minecraft client;

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> context,
            ExtensionContext extension) throws Throwable {
        // JUnit requires every invocation to be either proceeded or skipped exactly once. Skipping
        // stops the method from also running on JUnit's own class loader, outside the game.
        invocation.skip();
        // The test class and method name passed here arrive in main below as args[0] and args[1].
        Launcher.boot("forgeclient", List.of()).launch(InGame.class.getName(),
                context.getTargetClass().getName(), context.getExecutable().getName());
    }

    /** In the game's class loader: runs one test method on a new instance of its class. */
    public static void main(String[] args) throws Throwable {
        // Class.forName resolves through the loader that loaded this class, so the test class
        // comes from the game's loader with its mixins.
        Class<?> type = Class.forName(args[0]);
        Constructor<?> constructor = type.getDeclaredConstructor();
        // Test classes, constructors and methods may be package-private, as JUnit allows.
        constructor.setAccessible(true);
        // Only parameterless methods are found, so a test method taking arguments fails here.
        Method test = type.getDeclaredMethod(args[1]);
        test.setAccessible(true);
        // The capture must be installed before the clear, so that no line logged by the test
        // itself is lost.
        capture();
        LOG.clear();
        try {
            test.invoke(constructor.newInstance());
        } catch (InvocationTargetException e) {
            // Rethrowing the cause lets an assertion failure report as itself rather than wrapped.
            throw e.getCause();
        }
    }

    /**
     * The client, started on first use with the mods loaded (and mods given by their classes, such as JEI plugins);
     * {@code before} may prepare its game folder.
     */
    public static synchronized Minecraft client(Consumer<Path> before, String... modClasses) throws Exception {
        // The client is started once per class loader. On later calls, before and modClasses are
        // ignored, so only the first caller's plugins and folder setup take effect.
        if (client == null) {
            gameDir = Files.createTempDirectory("renviria-game");
            before.accept(gameDir);
            client = Main.start(gameDir, modClasses);
        }
        return client;
    }

    public static Minecraft client() throws Exception {
        return client(dir -> { });
    }

    public static Path gameDir() {
        return gameDir;
    }

    /** True when a line logged since the test method began is {@code line}, each {@code {}} in it standing for any text. */
    public static boolean logged(String line) {
        return count(line) > 0;
    }

    /** How many lines logged since the test method began are {@code line}, each {@code {}} in it standing for any text. */
    public static long count(String line) {
        // For example, "took {} ms" becomes quote("took ") + ".*" + quote(" ms"). The -1 limit
        // keeps the empty piece after a trailing {}, so it still adds ".*". With DOTALL, {} also
        // spans newlines, and matches() needs the whole message.
        Pattern whole = Pattern.compile(Arrays.stream(line.split("\\{}", -1)).map(Pattern::quote).collect(Collectors.joining(".*")),
                Pattern.DOTALL);
        return LOG.stream().filter(logged -> whole.matcher(logged).matches()).count();
    }

    private static synchronized void capture() {
        Logger root = (Logger) LogManager.getRootLogger();
        // Without this check, every test method would add another appender and each message would
        // be recorded once per method run.
        if (root.getAppenders().containsKey("InGame")) {
            return;
        }
        AbstractAppender appender = new AbstractAppender("InGame", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                // The formatted text has its {} parameters filled in, so count patterns match the
                // final words.
                LOG.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        root.addAppender(appender);
    }
}
