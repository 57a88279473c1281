// Stand-in for Mojang's InputConstants: input types and keys (key codes and mouse buttons).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }

    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        /** getValue */
        public int m_84873_() {
            return value;
        }
    }
}
