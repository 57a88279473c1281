// Stand-in for Mekanism's MekanismJEIRecipeType: recipe types, each known by its lazily read uid once created.
package mekanism.client.jei;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.util.Lazy;

public record MekanismJEIRecipeType<RECIPE>(Lazy<ResourceLocation> lazyUid, Class<? extends RECIPE> recipeClass) {
    private static final Map<ResourceLocation, MekanismJEIRecipeType<?>> knownTypes = new HashMap<>();
    // Once lookups start, later types are kept unresolved: their uid is read only when looked for.
    private static Set<MekanismJEIRecipeType<?>> allKnownTypes;

    public MekanismJEIRecipeType(Lazy<ResourceLocation> lazyUid, Class<? extends RECIPE> recipeClass) {
        this.lazyUid = lazyUid;
        this.recipeClass = recipeClass;
        if (allKnownTypes == null) {
            knownTypes.put(uid(), this);
        } else {
            allKnownTypes.add(this);
        }
    }

    public ResourceLocation uid() {
        return lazyUid.get();
    }

    public static MekanismJEIRecipeType<?> findType(ResourceLocation uid) {
        if (allKnownTypes == null) {
            allKnownTypes = new HashSet<>();
        }
        MekanismJEIRecipeType<?> type = knownTypes.get(uid);
        if (type == null) {
            for (MekanismJEIRecipeType<?> late : allKnownTypes) {
                if (late.uid().equals(uid)) {
                    return late;
                }
            }
        }
        return type;
    }
}
