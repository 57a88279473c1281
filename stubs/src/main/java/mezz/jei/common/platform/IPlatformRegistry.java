// Stand-in for JEI's IPlatformRegistry: a game registry as JEI sees it.
package mezz.jei.common.platform;

import java.util.stream.Stream;

public interface IPlatformRegistry<T> {
    Stream<T> getValues();

    boolean contains(T value);
}
