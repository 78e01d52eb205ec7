// Stand-in for NeoForge's FMLEnvironment (NeoForge isn't served here): the loader sets the side.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
