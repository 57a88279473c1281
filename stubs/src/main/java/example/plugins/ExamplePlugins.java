// Example input, not a stand-in: JEI plugins of made-up mods for the example client, chosen by name with --plugins.
package example.plugins;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.registration.IModIngredientRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExamplePlugins {
    private static final Logger LOGGER = LogManager.getLogger();

    private ExamplePlugins() {
    }

    /** A mod with much to register: each stage takes it a while. */
    public abstract static class Heavy implements IModPlugin {
        private final String name;
        private final long millis;

        Heavy(String name, long millis) {
            this.name = name;
            this.millis = millis;
        }

        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("example", name);
        }

        void work() {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void registerItemSubtypes(ISubtypeRegistration registration) {
            work();
        }

        @Override
        public void registerIngredients(IModIngredientRegistration registration) {
            work();
        }

        @Override
        public void registerCategories(IRecipeCategoryRegistration registration) {
            work();
        }

        @Override
        public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
            work();
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            work();
        }

        @Override
        public void registerAdvanced(IAdvancedRegistration registration) {
            work();
        }

        @Override
        public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
            work();
        }
    }

    @JeiPlugin
    public static class Ores extends Heavy {
        public Ores() {
            super("ores", 60);
        }
    }

    /** Also renders its machines' previews once JEI's runtime is there. */
    @JeiPlugin
    public static class Machines extends Heavy {
        public Machines() {
            super("machines", 100);
        }

        @Override
        public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
            work();
            work();
            work();
        }
    }

    /** Registers subtypes through state that only its own thread may touch, so it fails on JEI's workers. */
    @JeiPlugin
    public static class Throwing extends Heavy {
        public Throwing() {
            super("throwing", 0);
        }

        @Override
        public void registerItemSubtypes(ISubtypeRegistration registration) {
            if (Thread.currentThread().getName().startsWith("JEI Async Plugin Loader")) {
                throw new IllegalStateException("subtype table used from " + Thread.currentThread().getName());
            }
        }
    }

    /** Hands work to the client thread and waits for it when JEI's runtime goes away. */
    @JeiPlugin
    public static class ClientTasks extends Heavy {
        public ClientTasks() {
            super("client_tasks", 0);
        }

        @Override
        public void onRuntimeUnavailable() {
            Minecraft.m_91087_().executeBlocking(() -> LOGGER.info("Client task of example:client_tasks ran on the {}",
                Thread.currentThread().getName()));
        }
    }

    /** Registers a recipe category that is already registered. */
    @JeiPlugin
    public static class Duplicate extends Heavy {
        public Duplicate() {
            super("duplicate", 0);
        }

        @Override
        public void registerCategories(IRecipeCategoryRegistration registration) {
            throw new IllegalArgumentException("Recipe category minecraft:crafting is already registered");
        }
    }

    /** Hides one recipe from the client's recipe manager while registering, as some mods do. */
    @JeiPlugin
    public static class Hider extends Heavy {
        public Hider() {
            super("hider", 0);
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            RecipeManager manager = Minecraft.m_91087_().f_91073_.m_7465_();
            List<Recipe<?>> kept = new ArrayList<>(manager.m_44051_());
            if (!kept.isEmpty()) {
                LOGGER.info("example:hider hides {}", kept.remove(0).m_6423_());
                manager.m_44024_(kept);
            }
        }
    }

    @JeiPlugin
    public static class Tinkers extends Heavy {
        public Tinkers() {
            super("jei_plugin", 0);
        }

        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("tconstruct", "jei_plugin");
        }
    }

    /** Reads the client's recipes while registering its own. */
    @JeiPlugin
    public static class Avaritia extends Heavy {
        public Avaritia() {
            super("jei_plugin", 0);
        }

        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("avaritia", "jei_plugin");
        }

        @Override
        public void registerRecipes(IRecipeRegistration registration) {
            LOGGER.info("avaritia:jei_plugin reads {} client recipes",
                Minecraft.m_91087_().f_91073_.m_7465_().m_44051_().size());
        }
    }

    /** A broken copy of JEI's vanilla plugin: its subtypes fail to register. */
    @JeiPlugin
    public static class BrokenVanilla extends VanillaPlugin {
        /**
         * Returns its own uid rather than the one JEI's VanillaPlugin reports.
         */
        @Override
        public ResourceLocation getPluginUid() {
            return new ResourceLocation("example", "broken_vanilla");
        }

        /**
         * JEI's own VanillaPlugin registers item subtypes here, such as those of potions and
         * enchanted books; this copy throws on every call instead.
         */
        @Override
        public void registerItemSubtypes(ISubtypeRegistration registration) {
            throw new IllegalStateException("vanilla subtypes are broken");
        }
    }
}
