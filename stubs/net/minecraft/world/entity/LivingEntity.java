// Stand-in for Minecraft's LivingEntity (host), written from qmodeling's calls.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
	public float yHeadRot;
	public float yBodyRot;

	protected LivingEntity(EntityType<?> type, Level level) {
		super(type, level);
	}

	public abstract ItemStack getItemInHand(InteractionHand hand);

	public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

	public ItemStack getMainHandItem() {
		return getItemInHand(InteractionHand.MAIN_HAND);
	}

	public ItemStack getOffhandItem() {
		return getItemInHand(InteractionHand.OFF_HAND);
	}

	public void setYBodyRot(float yBodyRot) {
		this.yBodyRot = yBodyRot;
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}
}
