// Stand-in for Minecraft's ContainerScreen: the screen of a chest-like container.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;

public class ContainerScreen extends AbstractContainerScreen<Container> {
    public ContainerScreen(Container menu, Component title) {
        super(menu, title);
    }
}
