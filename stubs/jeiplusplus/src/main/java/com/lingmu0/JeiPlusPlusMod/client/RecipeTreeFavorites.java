// Stand-in for JEI++'s RecipeTreeFavorites: favorite recipe trees shown in JEI's bookmark columns.
package com.lingmu0.JeiPlusPlusMod.client;

public final class RecipeTreeFavorites {
    private static final int DEFAULT_COLUMNS = 9;
    private static volatile int laidOutColumns;

    private RecipeTreeFavorites() {
    }

    /** Called when JEI lays out the bookmark list. */
    public static void onBookmarksLaidOut(int columns) {
        laidOutColumns = columns;
    }

    /** How many favorites fit in the given number of bookmark rows. */
    public static int capacity(int rows) {
        return rows * bookmarkColumns();
    }

    private static int laidOutBookmarkColumns() {
        return laidOutColumns;
    }

    private static int bookmarkColumns() {
        int laidOut = laidOutBookmarkColumns();
        return laidOut > 0 ? laidOut : DEFAULT_COLUMNS;
    }
}
