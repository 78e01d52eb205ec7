// Stand-in for Minecraft's InputConstants (the game isn't served here): key kinds and the "no key" key.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) { this.type = type; this.value = value; }
        public Type getType() { return type; }
        public int getValue() { return value; }
    }
}
