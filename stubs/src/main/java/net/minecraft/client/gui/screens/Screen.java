// Stand-in for Minecraft's Screen: a titled GUI screen with its size.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;

    protected Screen(Component title) {
        this.title = title;
    }

    public void init(Minecraft minecraft, int width, int height) {
        this.f_96543_ = width;
        this.f_96544_ = height;
        init();
    }

    protected void init() {
    }

    /** onClose: the client shows no screen afterwards */
    public void m_7379_() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft != null && minecraft.f_91080_ == this) {
            minecraft.f_91080_ = null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (title == null ? "" : title.getString()) + " " + f_96543_ + "x" + f_96544_ + "]";
    }
}
