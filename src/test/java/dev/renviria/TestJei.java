/*
 * Builds a JEI instance from Plugin records, with every stage dispatched through PluginCaller so
 * async plugins may run at the same time. load runs the construction inside JeiLoadProgress.begin,
 * optionally runs caller code while still loading, ends the load and waits for the result. Static
 * helpers generate deterministic recipes over 64 ore items and one gem item, whose kind compound
 * creates subtypes. answers() snapshots every category and focus query in sorted form so two loads
 * can be compared, and Recorder captures the listener batches the tests assert on.
 */
package dev.renviria;

import dev.renviria.api.IAsyncCompatiblePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IIngredientVisibility;
import mezz.jei.forge.platform.RegistryWrapper;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.ingredients.IngredientBlacklistInternal;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.IngredientVisibility;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.load.registration.AdvancedRegistration;
import mezz.jei.library.load.registration.ModIngredientRegistration;
import mezz.jei.library.load.registration.RecipeCatalystRegistration;
import mezz.jei.library.load.registration.RecipeCategoryRegistration;
import mezz.jei.library.load.registration.RecipeRegistration;
import mezz.jei.library.load.registration.SubtypeRegistration;
import mezz.jei.library.plugins.vanilla.VanillaRecipeCategory;
import mezz.jei.library.plugins.vanilla.VanillaRecipeFactory;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;
import mezz.jei.library.recipes.RecipeManager;
import mezz.jei.library.recipes.RecipeManagerInternal;
import mezz.jei.library.runtime.JeiRuntime;
import mezz.jei.library.runtime.ScreenHelper;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** JEI built as JeiStarter builds it, while loading, from test plugins registering through PluginCaller. */
final class TestJei {
    /**
     * Equality, hash and toString all go by id alone. own() and shared() build new stacks on every
     * call, so comparing by id is what lets a freshly generated list match the registered recipes,
     * as hideRecipes and contains need.
     */
    record Craft(String id, List<ItemStack> inputs, ItemStack output) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Craft craft && id.equals(craft.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Only plugin 0 registers this category, but every plugin adds to it, so several plugins fill
     * one category concurrently.
     */
    static final RecipeType<Craft> SHARED = RecipeType.create("renviria_test", "shared", Craft.class);
    /**
     * ORES and gem are static and live for the whole JVM. items() fills them once, and later loads
     * reuse them.
     */
    static final List<Item> ORES = new ArrayList<>();
    static Item gem;

    final IngredientManager ingredients;
    final IngredientBlacklistInternal blacklist;
    final IngredientVisibility visibility;
    final RecipeManagerInternal internal;
    final RecipeManager recipes;
    final Recorder recorder = new Recorder();

    /**
     * Plugin n's own category, with uid renviria_test:cat_n.
     */
    static RecipeType<Craft> type(int plugin) {
        return RecipeType.create("renviria_test", "cat_" + plugin, Craft.class);
    }

    static ItemStack ore(int i) {
        // Wraps around the ore list, so with 64 ores ore(71) is ore(7). items() must have run
        // first, since an empty list makes the modulo divide by zero.
        return new ItemStack(ORES.get(i % ORES.size()));
    }

    static ItemStack kind(ItemStack stack, String kind) {
        // Mutates and returns the same stack, storing the kind string that plugin 0's gem
        // interpreter reads.
        stack.m_41784_().putString("kind", kind);
        return stack;
    }

    static ItemStack gem(String kind) {
        return kind(new ItemStack(gem), kind);
    }

    static List<Craft> own(int n) {
        List<Craft> list = new ArrayList<>();
        for (int j = 0; j < 40; j++) {
            // Recipe p n/j takes ore(n+j) and gem g(j mod 3) and makes ore(5n+j+1). For n = 2, j =
            // 0 that is ore(2) and g0 making ore(11).
            list.add(new Craft("p" + n + "/" + j, List.of(ore(n + j), gem("g" + j % 3)), ore(n * 5 + j + 1)));
        }
        return list;
    }

    static List<Craft> shared(int n) {
        List<Craft> list = new ArrayList<>();
        for (int j = 0; j < 150; j++) {
            // Recipe s n/j takes ore(j) and ore(7j+n) and makes ore(n+j+3). For n = 1, j = 10 that
            // is ore(10) and ore(71), which is ore(7), making ore(14).
            list.add(new Craft("s" + n + "/" + j, List.of(ore(j), ore(j * 7 + n)), ore(n + j + 3)));
        }
        return list;
    }

    static synchronized void items() {
        // The method is synchronized and starts from the current size, so repeated or concurrent
        // calls register each ore only once.
        for (int i = ORES.size(); i < 64; i++) {
            ORES.add(Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("renviria_test", "ore_" + i), new Item(new Item.Properties())));
        }
        // gem is likewise registered only on the first call.
        if (gem == null) {
            gem = Registry.register(BuiltInRegistries.f_257033_, new ResourceLocation("renviria_test", "gem"), new Item(new Item.Properties()));
        }
    }

    /** Loads JEI with {@code count} plugins, concurrent or one at a time. */
    static TestJei load(int count, boolean async, Runnable whileLoading) throws Exception {
        items();
        List<IModPlugin> plugins = new ArrayList<>();
        for (int n = 0; n < count; n++) {
            // Each plugin knows count so that plugin 0 can register one catalyst gem per category.
            plugins.add(new Plugin(n, count, async));
        }
        CompletableFuture<TestJei> done = new CompletableFuture<>();
        JeiLoadProgress.begin(() -> {
            try {
                TestJei jei = new TestJei(plugins);
                // whileLoading runs after construction but before finish, so it sees state that
                // exists only during the load.
                whileLoading.run();
                JeiLoadProgress.finish();
                done.complete(jei);
            } catch (Throwable t) {
                // finish is called on failure too, so a failed build still ends the load before
                // the exception is passed on.
                JeiLoadProgress.finish();
                done.completeExceptionally(t);
            }
        });
        // Waits at most 60 seconds; a failure inside the build comes back wrapped in an
        // ExecutionException.
        return done.get(60, TimeUnit.SECONDS);
    }

    private TestJei(List<IModPlugin> plugins) {
        SubtypeInterpreters subtypes = new SubtypeInterpreters();
        // Subtypes come first because the ingredient registration, and the ItemStackHelper built
        // there, use the same SubtypeInterpreters.
        PluginCaller.callOnPlugins("Registering item subtypes", plugins, p -> p.registerItemSubtypes(new SubtypeRegistration(subtypes)));
        ModIngredientRegistration ingredientRegistration = new ModIngredientRegistration(subtypes);
        PluginCaller.callOnPlugins("Registering ingredients", plugins, p -> p.registerIngredients(ingredientRegistration));
        ingredients = new IngredientManager(ingredientRegistration.createRegisteredIngredients());
        blacklist = new IngredientBlacklistInternal(ingredients);
        // Blacklist and recorder become listeners before the advanced stage, so the ingredients
        // plugins add at runtime are reported to both.
        ingredients.registerIngredientListener(blacklist);
        ingredients.registerIngredientListener(recorder);
        visibility = new IngredientVisibility(blacklist, ingredients);
        visibility.registerListener(recorder);
        RecipeCategoryRegistration categories = new RecipeCategoryRegistration();
        PluginCaller.callOnPlugins("Registering categories", plugins, p -> p.registerCategories(categories));
        RecipeCatalystRegistration catalysts = new RecipeCatalystRegistration(ingredients);
        PluginCaller.callOnPlugins("Registering recipe catalysts", plugins, p -> p.registerRecipeCatalysts(catalysts));
        // The recipe manager needs the finished categories, catalysts, ingredients and visibility,
        // so all those stages must run before it.
        internal = new RecipeManagerInternal(categories.getRecipeCategories(), catalysts.getRecipeCatalysts(), ingredients, visibility);
        RecipeRegistration recipeRegistration = new RecipeRegistration(ingredients, new VanillaRecipeFactory(), internal);
        PluginCaller.callOnPlugins("Registering recipes", plugins, p -> p.registerRecipes(recipeRegistration));
        // compact runs after every plugin has registered its recipes and before the advanced
        // stage.
        internal.compact();
        AdvancedRegistration advanced = new AdvancedRegistration(ingredients);
        PluginCaller.callOnPlugins("Registering advanced plugins", plugins, p -> p.registerAdvanced(advanced));
        // recipes is the runtime's recipe manager, the entry point the tests use to query and
        // hide.
        recipes = new JeiRuntime(ingredients, visibility, new RecipeManager(internal), new ScreenHelper()).getRecipeManager();
    }

    ITypedIngredient<ItemStack> typed(ItemStack stack) {
        // Throws if the manager cannot make a typed ingredient from the stack.
        return ingredients.createTypedIngredient(VanillaTypes.ITEM_STACK, stack).orElseThrow();
    }

    Object uid(ItemStack stack) {
        // Gems of different kinds get different uids here because plugin 0's interpreter returns
        // the kind.
        return ingredients.getIngredientHelper(VanillaTypes.ITEM_STACK).getUid(stack, UidContext.Ingredient);
    }

    List<IFocus<?>> focus(RecipeIngredientRole role, ItemStack stack) {
        return List.of(new Focus<>(role, typed(stack)));
    }

    List<String> visibleCategories() {
        // Hidden categories are left out and the manager's order is kept, which the tests compare
        // against directly.
        return recipes.getRecipeCategories(List.of(), false).stream().map(c -> c.getRecipeType().getUid().toString()).toList();
    }

    /** Every answer by category, and by input and output focus on every ingredient. */
    Map<String, List<String>> answers() {
        // TreeMap keys and sorted lists make the snapshot independent of registration and thread
        // order.
        Map<String, List<String>> answers = new TreeMap<>();
        answers.put("visible", visibleCategories().stream().sorted().toList());
        // Hidden categories are included, but each list holds only visible recipes, because found
        // passes false.
        for (IRecipeCategory<?> category : recipes.getRecipeCategories(List.of(), true)) {
            answers.put("category " + category.getRecipeType().getUid(), found(category, List.of()).sorted().toList());
        }
        for (ItemStack stack : ingredients.getAllIngredients(VanillaTypes.ITEM_STACK)) {
            for (RecipeIngredientRole role : List.of(RecipeIngredientRole.INPUT, RecipeIngredientRole.OUTPUT)) {
                // For each ingredient and role, collects the visible recipes of every visible
                // category that the focus selects.
                List<IFocus<?>> focus = focus(role, stack);
                answers.put(role + " " + uid(stack), recipes.getRecipeCategories(focus, false).stream()
                    .flatMap(category -> found(category, focus)).sorted().toList());
            }
        }
        return answers;
    }

    private <T> Stream<String> found(IRecipeCategory<T> category, List<IFocus<?>> focus) {
        // Each entry is the uid's m_135815_ part, a space, and the recipe id from Craft.toString.
        return recipes.getRecipes(category.getRecipeType(), focus, false).stream().map(r -> category.getRecipeType().getUid().m_135815_() + " " + r);
    }

    /** Records the batches ingredient listeners get (added positive, removed negative) and each visibility notice. */
    static final class Recorder implements IIngredientManager.IIngredientListener, IIngredientVisibility.IListener {
        /**
         * Synchronized because plugins loading concurrently can report ingredient additions at the
         * same time.
         */
        final List<Integer> batches = Collections.synchronizedList(new ArrayList<>());
        final List<String> notices = new ArrayList<>();

        @Override
        public <V> void onIngredientsAdded(IIngredientHelper<V> helper, Collection<ITypedIngredient<V>> list) {
            // One positive entry per addition batch. Removals store the negated size, so 2 means
            // two added and -1 means one removed.
            batches.add(list.size());
        }

        @Override
        public <V> void onIngredientsRemoved(IIngredientHelper<V> helper, Collection<ITypedIngredient<V>> list) {
            batches.add(-list.size());
        }

        @Override
        public <V> void onIngredientVisibilityChanged(ITypedIngredient<V> ingredient, boolean visible) {
            notices.add("single " + visible);
        }

        @Override
        public <V> void onIngredientsVisibilityChanged(Collection<ITypedIngredient<V>> list, Collection<UidContext> contexts, boolean visible) {
            // Contexts are sorted through a TreeSet so the notice text does not depend on
            // collection order.
            notices.add(list.size() + " " + new TreeSet<>(contexts) + " " + visible);
        }
    }

    private record Plugin(int n, int count, boolean async) implements IAsyncCompatiblePlugin {
        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("renviria_test", "plugin_" + n);
        }

        @Override
        public boolean canExecuteAsync() {
            // Decides whether PluginCaller may run this plugin alongside the others.
            return async;
        }

        @Override
        public void registerItemSubtypes(ISubtypeRegistration registration) {
            // Only plugin 0 registers the gem interpreter, which yields "" for a gem without a
            // compound and its kind otherwise.
            if (n == 0) {
                registration.registerSubtypeInterpreter(VanillaTypes.ITEM_STACK, gem, (IIngredientSubtypeInterpreter<ItemStack>)
                    (stack, context) -> stack.m_41783_() == null ? "" : stack.m_41783_().getString("kind"));
            }
        }

        @Override
        public void registerIngredients(IModIngredientRegistration registration) {
            // Only plugin 0 registers item stacks: 64 ores, gems g0 to g2, and one cat_i gem per
            // plugin, which is 71 stacks for four plugins.
            if (n == 0) {
                List<ItemStack> all = new ArrayList<>();
                ORES.forEach(item -> all.add(new ItemStack(item)));
                for (int i = 0; i < 3; i++) {
                    all.add(gem("g" + i));
                }
                for (int i = 0; i < count; i++) {
                    all.add(gem("cat_" + i));
                }
                // Reuses the registration's SubtypeInterpreters so the helper sees the gem
                // interpreter from the first stage.
                SubtypeInterpreters subtypes = ((ModIngredientRegistration) registration).getSubtypeInterpreters();
                registration.register(VanillaTypes.ITEM_STACK, all, new ItemStackHelper(subtypes, new RegistryWrapper<>(BuiltInRegistries.f_257033_)));
            }
        }

        @Override
        public void registerCategories(IRecipeCategoryRegistration registration) {
            registration.addRecipeCategories(category(type(n)));
            if (n == 0) {
                registration.addRecipeCategories(category(SHARED));
            }
        }

        private static VanillaRecipeCategory<Craft> category(RecipeType<Craft> type) {
            // Each input gets a slot at x 0 and the output gets a slot at x 60.
            return new VanillaRecipeCategory<>(type, type.getUid().m_135815_(), (builder, recipe) -> {
                recipe.inputs().forEach(input -> builder.addSlot(RecipeIngredientRole.INPUT, 0, 0).addItemStack(input));
                builder.addSlot(RecipeIngredientRole.OUTPUT, 60, 0).addItemStack(recipe.output());
            });
        }

        @Override
        public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
            // The catalyst gem for cat_n is one of the stacks plugin 0 registered.
            registration.addRecipeCatalyst(gem("cat_" + n), type(n));
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            registration.addRecipes(type(n), own(n));
            // Every plugin adds 150 recipes to SHARED, which makes 600 for four plugins.
            registration.addRecipes(SHARED, shared(n));
        }

        @Override
        public void registerAdvanced(IAdvancedRegistration registration) {
            // Both gems go in one call, which listeners receive as a single batch of 2.
            registration.getIngredientManager().addIngredientsAtRuntime(VanillaTypes.ITEM_STACK, List.of(gem("rt" + n + "a"), gem("rt" + n + "b")));
        }
    }
}
