// Stand-in for JEI's IFocusGroup: the foci a recipe lookup is filtered by.
package mezz.jei.api.recipe;

import java.util.List;

public interface IFocusGroup {
    boolean isEmpty();

    List<IFocus<?>> getAllFocuses();
}
