// Stand-in for Tinkers' Jewelry's JewelryStatsCategory, built against tconjei's removed AbstractMaterialStatsCategory.
package com.oooooohmy.tinkers_jewelry_ex.jei;

import me.paypur.tconjei.jei.AbstractMaterialStatsCategory;

import mezz.jei.api.helpers.IGuiHelper;

public class JewelryStatsCategory extends AbstractMaterialStatsCategory {
    public JewelryStatsCategory(IGuiHelper guiHelper) {
        super(guiHelper);
    }

    public String getStatType() {
        return "jewelry";
    }
}
