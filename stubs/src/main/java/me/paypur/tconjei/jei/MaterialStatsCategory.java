// Stand-in for tconjei's MaterialStatsCategory: the material stats page of one stat type, on a blank background.
package me.paypur.tconjei.jei;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;

public class MaterialStatsCategory {
    private final IDrawable background;
    private final String statType;

    public MaterialStatsCategory(IGuiHelper guiHelper, String statType) {
        this.background = guiHelper.createBlankDrawable(178, 120);
        this.statType = statType;
    }

    public IDrawable getBackground() {
        return background;
    }

    public String getStatType() {
        return statType;
    }
}
