// Stand-in for Minecraft's client main with Forge's client start: boots the client on the "Render thread", loads the
// mods (JEI among them), then, as the example start, joins a world, opens a chest, ticks and renders frames while the
// server syncs its recipes and JEI loads, and quits a while after JEI's GUI is up. Arguments: [--gameDir DIR]
// [--ticks N] [--wait N] [--world FILE] [--plugins A,B|none] [--fail] [--sync T] [--resync N] [--leave] [--search Q]; see README.md.
package net.minecraft.client.main;

import example.ExampleWorld;
import example.plugins.ExamplePlugins;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.common.Internal;
import mezz.jei.forge.startup.ClientLifecycleHandler;
import mezz.jei.gui.startup.JeiGuiStarter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.ModFile;

import org.apache.logging.log4j.LogManager;

public class Main {
    private static final String PLUGINS = "Ores,Machines,Throwing,ClientTasks,Duplicate,Hider,Tinkers,Avaritia";
    private static final int RESYNC_TICKS = 10;
    private static final int REJOIN_TICKS = 40;

    public static void main(String[] args) throws IOException, InterruptedException {
        Path gameDir = Path.of(option(args, "--gameDir", "run"));
        List<String> plugins = new ArrayList<>();
        for (String name : option(args, "--plugins", PLUGINS).split(",")) {
            Class<?> plugin = Arrays.stream(ExamplePlugins.class.getClasses())
                    .filter(type -> type.getSimpleName().equalsIgnoreCase(name.trim())).findFirst().orElse(null);
            if (plugin != null) {
                plugins.add(plugin.getName());
            } else if (!name.equals("none")) {
                throw new IllegalArgumentException("No example plugin " + name + " (see example.plugins.ExamplePlugins)");
            }
        }
        if (Arrays.asList(args).contains("--fail")) {
            plugins.add(ExamplePlugins.BrokenVanilla.class.getName());
        }
        Minecraft minecraft = start(gameDir, plugins.toArray(String[]::new));
        String worldFile = option(args, "--world", null);
        ExampleWorld world = new ExampleWorld(worldFile != null ? Files.readAllLines(Path.of(worldFile))
                : new BufferedReader(new InputStreamReader(Main.class.getResourceAsStream("/example/world.txt"),
                        StandardCharsets.UTF_8)).lines().toList());
        int ticks = Integer.parseInt(option(args, "--ticks", "20"));
        int wait = Integer.parseInt(option(args, "--wait", "500"));
        int syncDelay = Integer.parseInt(option(args, "--sync", "3"));
        int resyncs = Integer.parseInt(option(args, "--resync", "0"));
        boolean leave = Arrays.asList(args).contains("--leave");
        int leaveAt = -1;
        int withRuntime = 0;
        int joinedAt = 0;
        int syncs = 0;
        int lastSync = syncDelay + resyncs * RESYNC_TICKS;
        join(minecraft, world);
        int up = 0;
        for (int tick = 1; tick <= wait + up; tick++) {
            if (leave && leaveAt < 0 && Internal.getOptionalJeiRuntime().isPresent() && ++withRuntime == 8) {
                // The player leaves while JEI sends its runtime to the plugins, and comes back later.
                minecraft.leaveWorld();
                leaveAt = tick;
            } else if (leaveAt > 0 && tick == leaveAt + REJOIN_TICKS) {
                // The player comes back; the server syncs its recipes again.
                join(minecraft, world);
                joinedAt = tick;
                syncs = 0;
                lastSync = tick + syncDelay;
            }
            int sinceJoin = tick - joinedAt;
            if (minecraft.f_91074_ != null && (sinceJoin == syncDelay
                    || syncs > 0 && syncs <= resyncs && sinceJoin == syncDelay + syncs * RESYNC_TICKS)) {
                syncRecipes(minecraft, world.recipes(syncs++));
            }
            minecraft.runTick();
            minecraft.renderFrame();
            boolean back = !leave || leaveAt > 0 && tick > leaveAt + REJOIN_TICKS;
            if (ClientLifecycleHandler.guiScreen() != null && tick > lastSync && back && up++ == 0) {
                LogManager.getLogger().info("Example: JEI's GUI is up after {} ticks; quitting in {} ticks", tick, ticks);
                JeiGuiStarter.type(option(args, "--search", "iron"));
            }
            if (up > ticks) {
                break;
            }
            Thread.sleep(20);
        }
        minecraft.leaveWorld();
        stop();
    }

    /**
     * Starts the client on the calling thread, which becomes the "Render thread", and loads the mods: those on the
     * classpath, JEI, and mods given by their classes (a development environment's mod classes).
     */
    public static Minecraft start(Path gameDir, String... modClasses) {
        Thread.currentThread().setName("Render thread");
        Minecraft minecraft = new Minecraft();
        ModLoader.loadMods(gameDir, List.of(
                new ModFile(null, List.of("jei"), List.of(), List.of("mezz.jei.forge.JustEnoughItems",
                        "mezz.jei.library.plugins.vanilla.VanillaPlugin")),
                new ModFile(null, List.of("examples"), List.of(), List.of(modClasses))));
        return minecraft;
    }

    /** The player joins the world and opens a chest. */
    public static void join(Minecraft minecraft, ExampleWorld world) {
        minecraft.joinWorld(world.registries());
        minecraft.setScreen(new ContainerScreen(new Container() { }, Component.m_237113_("Chest")));
    }

    /** The server sends its recipes: the packet goes through the network buffer and is handled on the client. */
    public static void syncRecipes(Minecraft minecraft, List<Recipe<?>> recipes) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        new ClientboundUpdateRecipesPacket(recipes).write(buf);
        ClientboundUpdateRecipesPacket packet = new ClientboundUpdateRecipesPacket(buf);
        minecraft.execute(() -> minecraft.getConnection().handleUpdateRecipes(packet));
    }

    /** The player quits: the integrated server stops. */
    public static void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }
}
