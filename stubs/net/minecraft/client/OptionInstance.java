// Stand-in for Minecraft's OptionInstance (the game isn't served here): one option's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) { value = initial; }
    public T get() { return value; }
    /**
     * Stores any value as given; the game checks it and fires a change callback.
     */
    public void set(T value) { this.value = value; }
}
