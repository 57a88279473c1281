// Stand-in for JEI's IMouseOverable: something that knows whether the mouse is over it.
package mezz.jei.common.input;

public interface IMouseOverable {
    boolean isMouseOver(double mouseX, double mouseY);
}
