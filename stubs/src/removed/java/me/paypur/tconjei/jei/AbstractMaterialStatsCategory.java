// Stand-in for tconjei's AbstractMaterialStatsCategory, which later tconjei removed: only compiled against, never on the run-time classpath.
package me.paypur.tconjei.jei;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;

public abstract class AbstractMaterialStatsCategory {
    private final IDrawable background;

    protected AbstractMaterialStatsCategory(IGuiHelper guiHelper) {
        this.background = guiHelper.createBlankDrawable(178, 200);
    }

    public IDrawable getBackground() {
        return background;
    }
}
