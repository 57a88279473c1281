// Stand-in for JEI's IInputInteraction: what an accepted input does when it is executed.
package mezz.jei.common.input.interaction;

import mezz.jei.common.input.UserInput;

@FunctionalInterface
public interface IInputInteraction {
    void execute(UserInput input);
}
