// Stand-in for Forge eventbus's EventSubclassTransformer: picks out Event subclasses as classes are loaded.
package net.minecraftforge.eventbus;

import java.util.Optional;

import net.minecraftforge.eventbus.api.Event;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public class EventSubclassTransformer {
    private static final Logger LOGGER = LogManager.getLogger();

    /** Returns the class when it extends Event (its superclasses are resolved through getClassLoader()). */
    public Optional<ClassNode> transform(ClassNode classNode, Type classType) {
        if (classNode.superName == null || classNode.superName.equals("java/lang/Object")) {
            return Optional.empty();
        }
        try {
            Class<?> parent = Class.forName(classNode.superName.replace('/', '.'), false, getClassLoader());
            return Event.class.isAssignableFrom(parent) ? Optional.of(classNode) : Optional.empty();
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.warn("Could not resolve superclass {} of {}", classNode.superName, classType.getClassName());
            return Optional.empty();
        }
    }

    private ClassLoader getClassLoader() {
        return Thread.currentThread().getContextClassLoader();
    }
}
