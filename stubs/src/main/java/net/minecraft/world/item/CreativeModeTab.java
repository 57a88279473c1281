// Stand-in for Minecraft's CreativeModeTab: a named tab whose contents a generator builds on demand.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final DisplayItemsGenerator displayItemsGenerator;
    private Collection<ItemStack> displayItems = List.of();

    public CreativeModeTab(Component displayName, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public Component m_40786_() {
        return displayName;
    }

    public void m_269498_(ItemDisplayParameters parameters) {
        List<ItemStack> contents = new ArrayList<>();
        // The tab shows what was accepted so far, also when a bad stack stops the build.
        displayItems = Collections.unmodifiableList(contents);
        displayItemsGenerator.accept(parameters, stack -> {
            if (stack.m_41613_() != 1) {
                throw new IllegalArgumentException("Creative tab stack count must be 1, got " + stack.m_41613_());
            }
            // Repeats are kept here; Minecraft's tab builder throws IllegalStateException when a
            // stack with the same item and tag is added twice.
            contents.add(stack);
        });
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }
}
