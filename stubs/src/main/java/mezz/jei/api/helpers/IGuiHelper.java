// Stand-in for JEI's IGuiHelper: makes drawables for categories.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawableStatic;

public interface IGuiHelper {
    IDrawableStatic createBlankDrawable(int width, int height);
}
