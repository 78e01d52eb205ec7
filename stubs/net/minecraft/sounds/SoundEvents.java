// Stand-in for Minecraft's SoundEvents (the game isn't served here): the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(new SoundEvent(new ResourceLocation("minecraft", "block.note_block.pling")));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(new SoundEvent(new ResourceLocation("minecraft", "block.note_block.chime")));
}
