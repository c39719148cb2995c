// Stand-in for Minecraft's Player (host), written from qmodeling's calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
	private final Inventory inventory = new Inventory(this);
	private final String name;
	/** The open menu, or null when only the player's own inventory is open. */
	public AbstractContainerMenu containerMenu;

	protected Player(Level level, String name) {
		super(EntityType.PLAYER, level);
		this.name = name;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	public String getScoreboardName() {
		return name;
	}

	public Component getName() {
		return Component.literal(name);
	}

	public Inventory getInventory() {
		return inventory;
	}

	@Override
	public ItemStack getItemInHand(InteractionHand hand) {
		return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand;
	}

	@Override
	public void setItemInHand(InteractionHand hand, ItemStack stack) {
		if (hand == InteractionHand.MAIN_HAND) {
			inventory.setSelected(stack);
		} else {
			inventory.offhand = stack;
		}
	}

	public abstract boolean isSpectator();

	public abstract boolean isCreative();

	protected abstract int getPermissionLevel();

	public boolean hasPermissions(int level) {
		return getPermissionLevel() >= level;
	}

	/** Command and structure blocks: creative operators only. */
	public boolean canUseGameMasterBlocks() {
		return isCreative() && hasPermissions(2);
	}

	/**
	 * This stub always returns false, while Minecraft's Player reports whether the player is
	 * sneaking.
	 */
	public boolean isSecondaryUseActive() {
		return false;
	}

	public void displayClientMessage(Component message, boolean overlay) {
	}

	public void closeContainer() {
		// Minecraft's Player points containerMenu back at the player's own inventory menu instead
		// of setting it to null.
		containerMenu = null;
	}
}
