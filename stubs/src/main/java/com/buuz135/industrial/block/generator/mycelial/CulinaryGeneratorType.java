// Stand-in for Industrial Foregoing's culinary mycelial generator: power per tick and burn time from a food's values.
package com.buuz135.industrial.block.generator.mycelial;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

import org.apache.commons.lang3.tuple.Pair;

public class CulinaryGeneratorType {
    public Pair<Integer, Integer> calculate(ItemStack stack) {
        FoodProperties food = stack.m_41720_().getFoodProperties(stack, null);
        return Pair.of(food.m_38744_() * 20, (int) (food.m_38745_() * 160));
    }
}
