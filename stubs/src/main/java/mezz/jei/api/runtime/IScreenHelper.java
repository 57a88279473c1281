// Stand-in for JEI's IScreenHelper: JEI's view of the screens it draws on.
package mezz.jei.api.runtime;

import java.util.Optional;

import mezz.jei.api.gui.handlers.IGuiProperties;

import net.minecraft.client.gui.screens.Screen;

/**
 * Has fewer methods than JEI's, which also offers getGuiExclusionAreas.
 */
public interface IScreenHelper {
    <T extends Screen> Optional<IGuiProperties> getGuiProperties(T screen);
}
