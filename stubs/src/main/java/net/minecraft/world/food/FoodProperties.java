// Stand-in for Minecraft's FoodProperties: a food's effects, each built when asked for (an unknown effect throws).
package net.minecraft.world.food;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.effect.MobEffectInstance;

import org.apache.commons.lang3.tuple.Pair;

public class FoodProperties {
    private final List<Pair<Supplier<MobEffectInstance>, Float>> effects;
    private final int nutrition;
    private final float saturation;

    /**
     * Minecraft has no such constructor; food made through it gets nutrition 0 and saturation 0,
     * and this stub has no meat, always-eat or fast-food flags.
     */
    public FoodProperties(List<Pair<Supplier<MobEffectInstance>, Float>> effects) {
        this(0, 0, effects);
    }

    public FoodProperties(int nutrition, float saturation, List<Pair<Supplier<MobEffectInstance>, Float>> effects) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.effects = effects;
    }

    /** getNutrition */
    public int m_38744_() {
        return nutrition;
    }

    /** getSaturationModifier */
    public float m_38745_() {
        return saturation;
    }

    public List<Pair<MobEffectInstance, Float>> m_38749_() {
        List<Pair<MobEffectInstance, Float>> out = new ArrayList<>(effects.size());
        for (Pair<Supplier<MobEffectInstance>, Float> effect : effects) {
            out.add(Pair.of(effect.getLeft().get(), effect.getRight()));
        }
        return out;
    }
}
