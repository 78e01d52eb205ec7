// Stand-in for NeoForge's FMLClientSetupEvent (NeoForge isn't served here): posted on the mod bus once the client starts.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
