// Stand-in for NeoForge's IEventBus (NeoForge isn't served here).
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);
    <T extends Event> T post(T event);
}
