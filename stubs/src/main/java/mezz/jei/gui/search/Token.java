// Stand-in for JEI's search Token: one word of a search query, possibly an exclusion (-word) or the | operator.
package mezz.jei.gui.search;

public record Token(String text, boolean exclusion, boolean operator) {
    public boolean isEmpty() {
        return text.isEmpty();
    }
}
