/*
 * Forge client-bus handlers that run an armed startup check after each client tick and draw a JEI
 * loading panel on container screens. armStartup stores the check in a volatile field that
 * onClientTick reads at the END phase; nothing here clears it, so it runs every tick until it is
 * replaced. onRender draws only while JeiLoadProgress reports visible and JEI would show its
 * overlay on the screen. draw picks the position and drawAt paints the panel from
 * JeiLoadProgress's fraction, failed flag and label. Caught errors are logged once per flag.
 */
package dev.renviria.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.renviria.JeiLoadProgress;

import java.util.Optional;

import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;
import mezz.jei.common.gui.GuiProperties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A progress bar drawn on container screens while JEI loads.
 */
@Mod.EventBusSubscriber(modid = "renviria", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class JeiLoadOverlay {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by onRender and jeiOverlayWouldShow and never reset, so only the first failure from
     * either is logged.
     */
    private static boolean reportedDrawFailure;
    private static boolean reportedStartFailure;

    /** Run at the end of every client tick while set. */
    private static volatile Runnable startupCheck;

    private JeiLoadOverlay() {}

    /**
     * Set the check to run at the end of each client tick.
     */
    public static void armStartup(Runnable check) {
        // Passing null stops the check from running; the volatile write lets the tick handler see
        // it whichever thread arms it.
        startupCheck = check;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires at both START and END; running only at END runs the check once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Read the volatile field once, so a concurrent armStartup cannot change the check between
        // the null test and the run.
        Runnable check = startupCheck;
        if (check == null) return;
        try {
            check.run();
        } catch (Throwable t) {
            if (!reportedStartFailure) {
                reportedStartFailure = true;
                LOGGER.error("JEI Async: could not start from the client tick", t);
            }
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!JeiLoadProgress.isVisible()) return;
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        // Only draw on screens JEI itself would draw on.
        if (!jeiOverlayWouldShow(screen)) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        PoseStack pose = graphics.m_280168_();
        // Pose state is pushed here and popped in the finally block, so the identity reset below
        // never leaks into later rendering, even when drawing throws.
        pose.m_85836_();
        // Draw from an identity pose.
        pose.m_166856_();
        try {
            draw(screen, graphics);
        } catch (Throwable t) {
            if (!reportedDrawFailure) {
                reportedDrawFailure = true;
                LOGGER.error("JEI Async: progress bar failed to draw", t);
            }
        } finally {
            pose.m_85849_();
        }
    }

    /** Whether JEI would show its overlay on this screen. */
    private static boolean jeiOverlayWouldShow(AbstractContainerScreen<?> screen) {
        try {
            Optional<IJeiRuntime> runtime = Internal.getOptionalJeiRuntime();
            // With a JEI runtime, its screen helper decides; before the runtime exists, GUI
            // properties are built directly and a non-null result counts as yes.
            if (runtime.isPresent()) {
                return runtime.get().getScreenHelper().getGuiProperties(screen).isPresent();
            }
            return GuiProperties.create(screen) != null;
        } catch (Throwable t) {
            if (!reportedDrawFailure) {
                reportedDrawFailure = true;
                LOGGER.error("JEI Async: could not tell whether JEI draws on this screen", t);
            }
            return false;
        }
    }

    private static void draw(AbstractContainerScreen<?> screen, GuiGraphics graphics) {
        final int panel = 12;
        final int margin = 6;
        final int top = 16;
        final int bottomPad = 6;
        // Container width less 16, clamped to 120..220: a 176-wide container gives 160, a panel
        // 172 wide and, with the literal 6 as bar height, 38 tall; these sizes must match
        // drawAt's.
        int barWidth = Math.min(Math.max(screen.getXSize() - 16, 120), 220);
        int panelWidth = barWidth + panel;
        int panelHeight = top + 6 + bottomPad + 10;

        // Below the container, else above it; if that does not fit either,
        // centred near the bottom of the screen.
        int x = screen.getGuiLeft() + (screen.getXSize() - panelWidth) / 2;
        int y = screen.getGuiTop() + screen.getYSize() + margin;
        // If the bottom would pass f_96544_ less a 4-pixel border, the panel moves above the
        // container with a 4-pixel gap.
        if (y + panelHeight > screen.f_96544_ - 4) {
            y = screen.getGuiTop() - panelHeight - 4;
        }
        // Falls back when y is under 4 or the panel crosses either side's 4-pixel border; on a
        // 320-wide screen a 172-wide panel lands at x 74.
        if (y < 4 || x < 4 || x + panelWidth > screen.f_96543_ - 4) {
            x = Math.max(4, (screen.f_96543_ - panelWidth) / 2);
            y = Math.max(4, screen.f_96544_ - panelHeight - 8);
        }
        drawAt(graphics, x, y, barWidth);
    }

    /** Draw the bar with its top-left corner at (x, y). */
    private static void drawAt(GuiGraphics graphics, int x, int y, int barWidth) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        if (font == null) return;
        final int panel = 12;
        final int top = 16;
        final int bottomPad = 6;
        final int barHeight = 6;

        int panelWidth = barWidth + panel;
        // Same sizes as in draw, 16 + 6 + 6 + 10 = 38, so the position chosen there fits.
        int panelHeight = top + barHeight + bottomPad + 10;

        float fraction = JeiLoadProgress.fraction();
        int percent = (int) (fraction * 100);
        boolean failed = JeiLoadProgress.failed();

        int background = 0xC0101010;
        int edge = 0xFF3A3A3A;
        int trough = 0xFF2A2A2A;
        int fill = failed ? 0xFFB04040 : 0xFFE39A2B;
        int titleColor = 0xFFE8E8E8;
        int detailColor = failed ? 0xFFFF8080 : 0xFFB0B0B0;

        int barX = x + panel / 2;
        int barY = y + top;
        // Truncated pixel count: a 160-wide bar at 0.456 fills 72 pixels and the title shows 45%.
        int filled = (int) (barWidth * fraction);

        graphics.m_280509_(x, y, x + panelWidth, y + panelHeight, background);
        graphics.m_280509_(x, y, x + panelWidth, y + 1, edge);
        graphics.m_280509_(x, y + panelHeight - 1, x + panelWidth, y + panelHeight, edge);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, trough);
        // Skipped at zero width, and capped at barWidth should the fraction exceed 1.
        if (filled > 0) {
            graphics.m_280509_(barX, barY, barX + Math.min(filled, barWidth), barY + barHeight, fill);
        }

        String title = failed ? "JEI failed" : ("Loading JEI  " + percent + "%");
        graphics.m_280614_(font, Component.m_237113_(title), barX, y + 5, titleColor, true);

        String label = JeiLoadProgress.label();
        int maxWidth = barWidth;
        // Only an over-wide label is shortened: characters are dropped from the end until label
        // plus ellipsis fits, stopping at 4 characters even if it is still too wide, then the
        // ellipsis is appended.
        if (font.m_92895_(label) > maxWidth) {
            while (label.length() > 4 && font.m_92895_(label + "...") > maxWidth) {
                label = label.substring(0, label.length() - 1);
            }
            label = label + "...";
        }
        graphics.m_280614_(font, Component.m_237113_(label), barX, barY + barHeight + 2, detailColor, false);
    }
}
