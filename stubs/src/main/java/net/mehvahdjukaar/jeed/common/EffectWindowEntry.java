// Stand-in for JEED's EffectWindowEntry: the cache of which registered foods give which effects.
package net.mehvahdjukaar.jeed.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.tuple.Pair;

public record EffectWindowEntry(MobEffectInstance effect, ItemStack food) {
    public static List<EffectWindowEntry> buildStaticCache() {
        List<EffectWindowEntry> entries = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            ItemStack stack = new ItemStack(item);
            FoodProperties food = item.getFoodProperties(stack, null);
            if (food == null) {
                continue;
            }
            for (Pair<MobEffectInstance, Float> effect : food.m_38749_()) {
                entries.add(new EffectWindowEntry(effect.getLeft(), stack));
            }
        }
        return entries;
    }
}
