// Stand-in for JEI's FilterTextSource: holds the search text and notifies listeners of changes.
package mezz.jei.gui.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FilterTextSource implements IFilterTextSource {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile String filterText = "";

    @Override
    public String getFilterText() {
        return filterText;
    }

    @Override
    public boolean setFilterText(String filterText) {
        if (this.filterText.equals(filterText)) {
            return false;
        }
        this.filterText = filterText;
        for (Listener listener : listeners) {
            listener.onChange(filterText);
        }
        return true;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
