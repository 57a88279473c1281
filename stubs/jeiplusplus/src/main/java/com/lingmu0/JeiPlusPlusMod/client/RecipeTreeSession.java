// Stand-in for JEI++'s RecipeTreeSession: the recipes picked into the current recipe tree.
package com.lingmu0.JeiPlusPlusMod.client;

import java.util.ArrayList;
import java.util.List;

public final class RecipeTreeSession {
    private static final List<Object> picked = new ArrayList<>();

    private RecipeTreeSession() {
    }

    public static synchronized void add(Object recipe) {
        picked.add(recipe);
    }

    public static synchronized List<Object> picked() {
        return List.copyOf(picked);
    }

    public static synchronized void clear() {
        picked.clear();
    }
}
