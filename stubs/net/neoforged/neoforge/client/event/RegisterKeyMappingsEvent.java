// Stand-in for NeoForge's RegisterKeyMappingsEvent (NeoForge isn't served here): the game's options keep what is registered.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) { this.options = options; }
    public void register(KeyMapping key) { options.keyMappings.put(key.getName(), key); }
}
