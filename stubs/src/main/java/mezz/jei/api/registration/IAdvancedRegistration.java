// Stand-in for JEI's IAdvancedRegistration: the last registration phase, with the registered ingredients at hand.
package mezz.jei.api.registration;

import mezz.jei.api.runtime.IIngredientManager;

public interface IAdvancedRegistration {
    IIngredientManager getIngredientManager();
}
