// Stand-in for JEI's GuiTextFieldFilter: the search box; like the Forge jar it carries only the SRG names
// m_94144_ (setValue) and m_93692_ (setFocused), and pushes typed text to the filter text source.
package mezz.jei.gui.input;

import mezz.jei.gui.filter.IFilterTextSource;

public class GuiTextFieldFilter {
    private final IFilterTextSource filterTextSource;
    private String value = "";
    private boolean focused;

    public GuiTextFieldFilter(IFilterTextSource filterTextSource) {
        this.filterTextSource = filterTextSource;
    }

    public void m_94144_(String value) {
        this.value = value;
        filterTextSource.setFilterText(value);
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }
}
