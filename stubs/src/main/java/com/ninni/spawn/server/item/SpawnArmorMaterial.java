// Stand-in for Spawn's SpawnArmorMaterial: an armor material repaired by its repair tag, here the one item registered under the tag's id.
package com.ninni.spawn.server.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

public class SpawnArmorMaterial {
    private TagKey<Item> repairedBy;

    public SpawnArmorMaterial(TagKey<Item> repairedBy) {
        this.repairedBy = repairedBy;
    }

    /** getRepairIngredient */
    public Ingredient m_6230_() {
        return Ingredient.of(BuiltInRegistries.f_257033_.m_7745_(repairedBy.location()));
    }
}
