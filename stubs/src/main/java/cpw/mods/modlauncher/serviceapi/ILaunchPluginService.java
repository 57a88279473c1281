// Stand-in for ModLauncher's ILaunchPluginService: a plugin that sees every class's bytes as the game loads it.
package cpw.mods.modlauncher.serviceapi;

import java.nio.file.Path;
import java.util.EnumSet;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface ILaunchPluginService {
    String name();

    EnumSet<Phase> handlesClass(Type classType, boolean isEmpty, String reason);

    boolean processClass(Phase phase, ClassNode classNode, Type classType, String reason);

    default void initializeLaunch(ITransformerLoader transformerLoader, Path[] specialPaths) {
    }

    enum Phase {
        BEFORE,
        AFTER
    }

    interface ITransformerLoader {
        byte[] buildTransformedClassNodeFor(String className) throws ClassNotFoundException;
    }
}
