// Stand-in for the ScreenPropertiesCache of JEI before 15.71 (compile-only; JEI 15.71 has GuiPropertiesCache).
package mezz.jei.gui.overlay;

public class ScreenPropertiesCache {
    public boolean hasValidScreen() {
        return false;
    }
}
