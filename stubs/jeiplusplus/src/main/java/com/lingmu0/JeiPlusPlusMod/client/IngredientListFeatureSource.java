// Stand-in for JEI++'s IngredientListFeatureSource: the ingredient grid source wrapped with a selected creative tab.
package com.lingmu0.JeiPlusPlusMod.client;

import java.util.List;

import mezz.jei.gui.overlay.elements.IElement;
import mezz.jei.gui.overlay.ingredients.IIngredientGridSource;

public class IngredientListFeatureSource implements IIngredientGridSource {
    private final IIngredientGridSource source;
    private final int tabCount;
    private int selectedTab;

    public IngredientListFeatureSource(IIngredientGridSource source, int tabCount) {
        this.source = source;
        this.tabCount = tabCount;
    }

    @Override
    public List<IElement<?>> getElements() {
        return source.getElements();
    }

    @Override
    public void addSourceListChangedListener(SourceListChangedListener listener) {
        source.addSourceListChangedListener(listener);
    }

    public int getTabCount() {
        return tabCount;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    public void selectTab(int tab) {
        selectedTab = Math.max(0, Math.min(tabCount - 1, tab));
    }
}
