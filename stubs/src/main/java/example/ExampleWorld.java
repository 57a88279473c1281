// Example input, not a stand-in: the world the example client joins, read from a small data file (items, enchantments
// and the crafting recipes its server syncs), with a plain shapeless recipe and its network serializer.
package example;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class ExampleWorld {
    public static final RecipeType<Shapeless> CRAFTING = RecipeType.simple(new ResourceLocation("minecraft:crafting"));
    public static final RecipeSerializer<Shapeless> SHAPELESS = new RecipeSerializer<>() {
        @Override
        public Shapeless m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            Item result = item(buf.m_130281_());
            List<Item> inputs = new ArrayList<>();
            for (int i = buf.readVarInt(); i > 0; i--) {
                inputs.add(item(buf.m_130281_()));
            }
            return new Shapeless(id, result, inputs);
        }

        @Override
        public void toNetwork(FriendlyByteBuf buf, Shapeless recipe) {
            buf.writeResourceLocation(BuiltInRegistries.f_257033_.m_7981_(recipe.result()));
            buf.writeVarInt(recipe.inputs().size());
            recipe.inputs().forEach(input -> buf.writeResourceLocation(BuiltInRegistries.f_257033_.m_7981_(input)));
        }
    };

    /** A crafting recipe: these inputs in any order make the result. */
    public record Shapeless(ResourceLocation id, Item result, List<Item> inputs) implements Recipe<Container> {
        @Override
        public ResourceLocation m_6423_() {
            return id;
        }

        @Override
        public RecipeType<?> getType() {
            return CRAFTING;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return SHAPELESS;
        }
    }

    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** Registers the world's items, enchantments and recipe kinds in the game's registries. */
    public ExampleWorld(List<String> lines) {
        Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft:air"), Items.f_41852_);
        Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft:enchanted_book"), Items.f_42690_);
        Registry.register(BuiltInRegistries.RECIPE_TYPE, new ResourceLocation("minecraft:crafting"), CRAFTING);
        Registry.register(BuiltInRegistries.f_256769_, new ResourceLocation("minecraft:crafting_shapeless"), SHAPELESS);
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            switch (line.startsWith("#") ? "" : words[0]) {
                case "item" -> Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation(words[1]), new Item(
                        words.length > 3 ? new Item.Properties().durability(Integer.parseInt(words[3])) : new Item.Properties()));
                case "enchantment" -> Registry.register(BuiltInRegistries.ENCHANTMENT, new ResourceLocation(words[1]),
                        new Enchantment(EnchantmentCategory.BREAKABLE, Integer.parseInt(words[2]), words.length > 3));
                case "recipe" -> {
                    List<Item> inputs = new ArrayList<>();
                    for (int i = 3; i < words.length; i++) {
                        inputs.add(item(new ResourceLocation(words[i])));
                    }
                    recipes.add(new Shapeless(new ResourceLocation(words[1]), item(new ResourceLocation(words[2])), inputs));
                }
                default -> { }
            }
        }
    }

    /** The registries the client's level sees. */
    public RegistryAccess registries() {
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    }

    /** The recipes the server syncs the n-th time (from 0): each later sync brings one recipe more. */
    public List<Recipe<?>> recipes(int sync) {
        List<Recipe<?>> synced = new ArrayList<>(recipes);
        for (int i = 1; i <= sync && !recipes.isEmpty(); i++) {
            Shapeless base = (Shapeless) recipes.get(0);
            synced.add(new Shapeless(new ResourceLocation("example:resync_" + i), base.result(), base.inputs()));
        }
        return synced;
    }

    private static Item item(ResourceLocation id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return item;
    }
}
