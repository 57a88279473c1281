// Stand-in for JEI's SubtypeRegistration: collects the subtype interpreters plugins register.
package mezz.jei.library.load.registration;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.library.ingredients.subtypes.SubtypeInterpreters;

import org.apache.logging.log4j.LogManager;

public class SubtypeRegistration implements ISubtypeRegistration {
    private final SubtypeInterpreters interpreters;

    public SubtypeRegistration(SubtypeInterpreters interpreters) {
        this.interpreters = interpreters;
    }

    @Override
    public <B, I> void registerSubtypeInterpreter(IIngredientTypeWithSubtypes<B, I> type, B base, ISubtypeInterpreter<I> interpreter) {
        if (!interpreters.addInterpreter(type, base, interpreter)) {
            LogManager.getLogger().error("An interpreter is already registered for this: {}", base);
        }
    }

    @Override
    public <B, I> void registerSubtypeInterpreter(IIngredientTypeWithSubtypes<B, I> type, B base, IIngredientSubtypeInterpreter<I> interpreter) {
        if (!interpreters.addInterpreter(type, base, interpreter)) {
            LogManager.getLogger().error("An interpreter is already registered for this: {}", base);
        }
    }
}
