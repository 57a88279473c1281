// Stand-in for Forge's Lazy: a supplier computed once, on first use.
package net.minecraftforge.common.util;

import java.util.function.Supplier;

public interface Lazy<T> extends Supplier<T> {
    static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>() {
            private volatile Supplier<T> source = supplier;
            private T value;

            @Override
            public T get() {
                if (source != null) {
                    // Locks on first use like Forge's Lazy.concurrentOf, which Forge's Lazy.of
                    // does not.
                    synchronized (this) {
                        if (source != null) {
                            value = source.get();
                            source = null;
                        }
                    }
                }
                return value;
            }
        };
    }
}
