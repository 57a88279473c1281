// Stand-in for JEI's AdvancedRegistration: the last registration stage, with the registered ingredients at hand.
package mezz.jei.library.load.registration;

import mezz.jei.api.registration.IAdvancedRegistration;
import mezz.jei.api.runtime.IIngredientManager;

public class AdvancedRegistration implements IAdvancedRegistration {
    private final IIngredientManager ingredientManager;

    public AdvancedRegistration(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }
}
