// Stand-in for Minecraft's GuiGraphics: prints each fill and text draw to stdout (no renderer).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        double[] t = pose.translation();
        System.out.printf("fill %d,%d -> %d,%d #%08X%n",
                x1 + (int) t[0], y1 + (int) t[1], x2 + (int) t[0], y2 + (int) t[1], color);
    }

    /** drawString; returns the x after the text */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        double[] t = pose.translation();
        String s = text.getString();
        System.out.printf("drawString \"%s\" at %d,%d #%08X%s%n",
                s, x + (int) t[0], y + (int) t[1], color, shadow ? " shadow" : "");
        return x + font.m_92895_(s) + (shadow ? 1 : 0);
    }
}
