// Stand-in for Minecraft's client main with Forge's client start: boots the client on the "Render thread", loads the
// mods, runs client ticks and stops the game as a player would quit. Arguments: [--gameDir DIR] [--ticks N].
package net.minecraft.client.main;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;

public class Main {
    public static void main(String[] args) {
        Path gameDir = Path.of(option(args, "--gameDir", "run"));
        Minecraft minecraft = start(gameDir);
        int ticks = Integer.parseInt(option(args, "--ticks", "20"));
        for (int i = 0; i < ticks; i++) {
            minecraft.runTick();
        }
        stop();
    }

    /** Starts the client on the calling thread, which becomes the "Render thread", and loads the mods. */
    public static Minecraft start(Path gameDir) {
        Thread.currentThread().setName("Render thread");
        Minecraft minecraft = new Minecraft();
        ModLoader.loadMods(gameDir);
        return minecraft;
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
