// Stand-in for JEI's RecipeGuiTabs: the row of recipe category tabs on the recipe page, shown a page of tabs at a
// time; the mouse wheel over the row turns its pages.
package mezz.jei.gui.recipes;

import mezz.jei.common.util.ImmutableRect2i;

public class RecipeGuiTabs {
    private static final int TAB_WIDTH = 24;

    private final IRecipeGuiLogic recipeGuiLogic;
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;
    private int pageCount = 1;
    private int pageNumber;

    public RecipeGuiTabs(IRecipeGuiLogic recipeGuiLogic) {
        this.recipeGuiLogic = recipeGuiLogic;
    }

    public void updateLayout(ImmutableRect2i area, int categoryCount) {
        this.area = area;
        int tabsPerPage = Math.max(1, area.getWidth() / TAB_WIDTH);
        this.pageCount = Math.max(1, (categoryCount + tabsPerPage - 1) / tabsPerPage);
        this.pageNumber = Math.min(pageNumber, pageCount - 1);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public boolean nextPage() {
        if (pageNumber + 1 >= pageCount) {
            return false;
        }
        pageNumber++;
        return true;
    }

    public boolean previousPage() {
        if (pageNumber == 0) {
            return false;
        }
        pageNumber--;
        return true;
    }

    public boolean scroll(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY == 0 || !area.contains(mouseX, mouseY)) {
            return false;
        }
        return scrollY < 0 ? nextPage() : previousPage();
    }
}
