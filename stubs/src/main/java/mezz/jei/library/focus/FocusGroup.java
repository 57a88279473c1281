// Stand-in for JEI's FocusGroup: an immutable list of foci.
package mezz.jei.library.focus;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;

public final class FocusGroup implements IFocusGroup {
    public static final FocusGroup EMPTY = new FocusGroup(List.of());

    private final List<IFocus<?>> focuses;

    private FocusGroup(List<IFocus<?>> focuses) {
        this.focuses = focuses;
    }

    public static IFocusGroup create(List<? extends IFocus<?>> focuses) {
        return focuses.isEmpty() ? EMPTY : new FocusGroup(List.copyOf(focuses));
    }

    @Override
    public boolean isEmpty() {
        return focuses.isEmpty();
    }

    @Override
    public List<IFocus<?>> getAllFocuses() {
        return focuses;
    }
}
