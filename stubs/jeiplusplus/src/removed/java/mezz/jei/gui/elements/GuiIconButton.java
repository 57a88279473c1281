// Stand-in for the GuiIconButton of JEI before 15.71 (compile-only): a button with an icon in an area.
package mezz.jei.gui.elements;

import mezz.jei.common.util.ImmutableRect2i;

public class GuiIconButton {
    private ImmutableRect2i area = ImmutableRect2i.EMPTY;

    public void updateBounds(ImmutableRect2i area) {
        this.area = area;
    }

    public ImmutableRect2i getArea() {
        return area;
    }
}
