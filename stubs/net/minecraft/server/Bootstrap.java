// Stand-in for Minecraft's Bootstrap (host), written from qmodeling's calls.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Fills the built-in registries with the vanilla content before any mod registers. */
public final class Bootstrap {
	private static boolean done;

	private Bootstrap() {
	}

	public static void bootStrap() {
		if (done) {
			return;
		}
		done = true;
		SoundEvents.NOTE_BLOCK_HARP.getLocation();
		DataComponents.CUSTOM_DATA.toString();
		Blocks.AIR.defaultBlockState();
		Items.AIR.asItem();
		EntityType.PLAYER.getCategory();
		ParticleTypes.SMOKE.getType();
	}
}
