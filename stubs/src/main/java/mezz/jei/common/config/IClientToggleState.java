// Stand-in for JEI's IClientToggleState: JEI's on/off switches (overlay, cheat mode, edit mode).
package mezz.jei.common.config;

public interface IClientToggleState {
    boolean isOverlayEnabled();

    void setOverlayEnabled(boolean enabled);

    boolean isCheatItemsEnabled();

    boolean isEditModeEnabled();
}
