// Stand-in for Minecraft's SoundEvents (host), written from qmodeling's calls.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The sounds the host knows: the sound emitters' default and the button click. */
public final class SoundEvents {
	public static final SoundEvent NOTE_BLOCK_HARP = register("block.note_block.harp");
	public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");

	private SoundEvents() {
	}

	private static SoundEvent register(String name) {
		ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
		return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
	}
}
