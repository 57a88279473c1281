// Stand-in for JEI's IngredientTypeSortingConfig: the order of ingredient types in the list, with change listeners.
package mezz.jei.gui.config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IngredientTypeSortingConfig {
    private final List<String> typeOrder = new ArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** Sort position of an ingredient type uid; unknown types go last, in first-seen order. */
    public synchronized int getSortOrder(String ingredientTypeUid) {
        int index = typeOrder.indexOf(ingredientTypeUid);
        if (index < 0) {
            typeOrder.add(ingredientTypeUid);
            index = typeOrder.size() - 1;
        }
        return index;
    }

    public void setOrder(List<String> ingredientTypeUids) {
        synchronized (this) {
            typeOrder.clear();
            typeOrder.addAll(ingredientTypeUids);
        }
        listeners.forEach(Runnable::run);
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }
}
