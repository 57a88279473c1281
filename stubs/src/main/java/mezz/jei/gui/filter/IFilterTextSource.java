// Stand-in for JEI's IFilterTextSource: the current search text, with listeners told when it changes.
package mezz.jei.gui.filter;

public interface IFilterTextSource {
    String getFilterText();

    boolean setFilterText(String filterText);

    void addListener(Listener listener);

    interface Listener {
        void onChange(String filterText);
    }
}
