// Stand-in for Minecraft's Minecraft: the client singleton, its "Client" task loop on the game thread, its handles,
// joining and leaving a world, screens and frames.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft extends BlockableEventLoop<Runnable> {
    private static Minecraft instance;

    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();

    private final Thread gameThread;
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ItemColors itemColors = new ItemColors();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final TextureManager textureManager = new TextureManager();

    /** The client; the constructing thread becomes the game thread. */
    public Minecraft() {
        super("Client");
        this.gameThread = Thread.currentThread();
        instance = this;
    }

    /** One client tick: the tick events around the queued tasks. */
    public void runTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        runAllTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Joins a world with these registries: a new connection (with its recipe manager), level and player. */
    public void joinWorld(RegistryAccess registries) {
        ClientPacketListener connection = new ClientPacketListener(new RecipeManager());
        f_91073_ = new ClientLevel(connection, registries);
        f_91074_ = new LocalPlayer(connection);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(f_91074_));
    }

    /** Leaves the world: the player logs out, the screen closes, and level and player are gone. */
    public void leaveWorld() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        setScreen(null);
        f_91073_ = null;
        f_91074_ = null;
    }

    /** setScreen: the open screen closes; the new one is laid out for the 427x240 (scaled) window and shown. */
    public void setScreen(Screen screen) {
        if (f_91080_ != null) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(f_91080_));
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, 427, 240);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    /** One frame: the open screen is drawn, then mods draw over it in ScreenEvent.Render.Post. */
    public void renderFrame() {
        Screen screen = f_91080_;
        if (screen != null) {
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, new GuiGraphics(), 0, 0, 0f));
        }
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    @Override
    protected Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }

    @Override
    protected Thread getRunningThread() {
        return gameThread;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    /** The player's connection, or null without a player. */
    public ClientPacketListener getConnection() {
        LocalPlayer player = f_91074_;
        return player == null ? null : player.f_108617_;
    }
}
