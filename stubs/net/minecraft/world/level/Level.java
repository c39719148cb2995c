// Stand-in for Minecraft's Level (host), written from qmodeling's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;

/**
 * One world: blocks (air where unset), block entities, entities, game time, and redstone power that
 * the host sets at positions. ServerLevel and ClientLevel are its two sides.
 */
public abstract class Level implements LevelReader {
	public static final int MIN_Y = -64;
	public static final int MAX_Y = 319;
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

	public final boolean isClientSide;
	public final RandomSource random = RandomSource.create();
	private final LevelLightEngine lightEngine = new LevelLightEngine();
	private final RegistryAccess registryAccess;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
	private final List<Entity> entities = new ArrayList<>();
	private final Map<BlockPos, Integer> power = new HashMap<>();
	/** Sounds played, as "sound at x y z", for the host to print. */
	public final List<String> playedSounds = new ArrayList<>();
	private long gameTime;

	protected Level(boolean isClientSide, RegistryAccess registryAccess) {
		this.isClientSide = isClientSide;
		this.registryAccess = registryAccess;
	}

	public boolean isClientSide() {
		return isClientSide;
	}

	@Override
	public RegistryAccess registryAccess() {
		return registryAccess;
	}

	public MinecraftServer getServer() {
		return null;
	}

	public long getGameTime() {
		return gameTime;
	}

	/** Both sides are the overworld. */
	public ResourceKey<Level> dimension() {
		return OVERWORLD;
	}

	@Override
	public int getHeight() {
		return MAX_Y - MIN_Y + 1;
	}

	@Override
	public int getMinBuildHeight() {
		return MIN_Y;
	}

	/** No face is shaded darker than another. */
	@Override
	public float getShade(Direction direction, boolean shade) {
		return 1.0F;
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return lightEngine;
	}

	/** There are no biomes to tint by: white. */
	@Override
	public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
		return 0xFFFFFF;
	}

	public boolean isInWorldBounds(BlockPos pos) {
		return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
	}

	public boolean isLoaded(BlockPos pos) {
		return isInWorldBounds(pos);
	}

	@Override
	public boolean hasChunkAt(BlockPos pos) {
		return isInWorldBounds(pos);
	}

	@Override
	public BlockState getBlockState(BlockPos pos) {
		return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
	}

	public Map<BlockPos, BlockState> blocks() {
		return blocks;
	}

	/** Puts a state in place as loading a chunk does: no block reacts and no block entity is made. */
	public void setLoadedBlock(BlockPos pos, BlockState state) {
		if (state.isAir()) {
			blocks.remove(pos);
		} else {
			blocks.put(pos.immutable(), state);
		}
	}

	/** Empties the level of blocks and block entities, as unloading its chunks does. */
	public void clearBlocks() {
		for (BlockEntity blockEntity : blockEntities.values()) {
			blockEntity.setRemoved();
		}
		blockEntities.clear();
		blocks.clear();
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
		return setBlock(pos, state, Block.UPDATE_ALL);
	}

	public boolean removeBlock(BlockPos pos, boolean isMoving) {
		return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
	}

	/**
	 * Stores the state, then on the server lets the old state clean up (onRemove) and the new one
	 * react (onPlace). A block entity is made for an entity block that has none, and is told its
	 * new state otherwise. Flag 2 sends the change to clients, flag 1 tells the neighbours.
	 */
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (!isInWorldBounds(pos)) {
			return false;
		}
		pos = pos.immutable();
		BlockState old = getBlockState(pos);
		if (old == state) {
			return false;
		}
		if (state.isAir()) {
			blocks.remove(pos);
		} else {
			blocks.put(pos, state);
		}
		if (!isClientSide) {
			old.onRemove(this, pos, state, false);
		} else if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) {
			removeBlockEntity(pos);
		}
		if (!isClientSide) {
			state.onPlace(this, pos, old, false);
		}
		if (state.hasBlockEntity()) {
			BlockEntity existing = blockEntities.get(pos);
			if (existing == null) {
				BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
				if (created != null) {
					setBlockEntity(created);
				}
			} else {
				existing.setBlockState(getBlockState(pos));
			}
		}
		if ((flags & Block.UPDATE_CLIENTS) != 0) {
			sendBlockUpdated(pos, old, getBlockState(pos), flags);
		}
		if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
			updateNeighborsAt(pos, state.getBlock());
		}
		return true;
	}

	/** Tells the six neighbours that the block at pos changed. */
	public void updateNeighborsAt(BlockPos pos, Block block) {
		for (Direction direction : Direction.values()) {
			BlockPos neighbor = pos.relative(direction);
			getBlockState(neighbor).handleNeighborChanged(this, neighbor, block, pos, false);
		}
	}

	/** Client sync hook; the server side queues the position for its clients. */
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos) {
		BlockEntity blockEntity = blockEntities.get(pos);
		return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
	}

	public List<BlockEntity> blockEntities() {
		return new ArrayList<>(blockEntities.values());
	}

	/** Replaces any block entity at its position, binds it to this level and loads it. */
	public void setBlockEntity(BlockEntity blockEntity) {
		BlockPos pos = blockEntity.getBlockPos();
		BlockEntity previous = blockEntities.put(pos, blockEntity);
		if (previous != null && previous != blockEntity) {
			previous.setRemoved();
		}
		blockEntity.setLevel(this);
		blockEntity.clearRemoved();
		blockEntity.onLoad();
	}

	public void removeBlockEntity(BlockPos pos) {
		BlockEntity removed = blockEntities.remove(pos);
		if (removed != null) {
			removed.setRemoved();
		}
	}

	/** Power the host set at a position, as a source seen from every side. */
	public void setPower(BlockPos pos, int level) {
		if (level <= 0) {
			power.remove(pos);
		} else {
			power.put(pos.immutable(), Math.min(15, level));
		}
		updateNeighborsAt(pos, getBlockState(pos).getBlock());
	}

	public int getSignal(BlockPos pos, Direction direction) {
		return Math.max(getBlockState(pos).getSignal(this, pos, direction), power.getOrDefault(pos, 0));
	}

	public int getDirectSignal(BlockPos pos, Direction direction) {
		return getBlockState(pos).getDirectSignal(this, pos, direction);
	}

	public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
		playedSounds.add(sound.getLocation() + " at " + x + " " + y + " " + z + " volume " + volume + " pitch " + pitch);
	}

	public boolean addFreshEntity(Entity entity) {
		if (entities.contains(entity)) {
			return false;
		}
		entities.add(entity);
		return true;
	}

	public void removeEntity(Entity entity) {
		entities.remove(entity);
	}

	public List<Entity> entities() {
		return new ArrayList<>(entities);
	}

	public Entity getEntity(int id) {
		for (Entity entity : entities) {
			if (entity.getId() == id) {
				return entity;
			}
		}
		return null;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
		List<T> result = new ArrayList<>();
		for (Entity entity : entities) {
			if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
				result.add(type.cast(entity));
			}
		}
		return result;
	}

	/** One game tick: entities (riders after their vehicle), then block entity tickers. */
	public void tick() {
		gameTime++;
		for (Entity entity : entities()) {
			if (!entity.isRemoved() && !entity.isPassenger()) {
				entity.tick();
				tickPassengers(entity);
			}
		}
		for (BlockEntity blockEntity : blockEntities()) {
			if (!blockEntity.isRemoved()) {
				tickBlockEntity(blockEntity);
			}
		}
	}

	private void tickPassengers(Entity vehicle) {
		for (Entity passenger : vehicle.getPassengers()) {
			if (!passenger.isRemoved() && passenger.getVehicle() == vehicle) {
				passenger.rideTick();
				tickPassengers(passenger);
			}
		}
	}

	private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
		BlockState state = getBlockState(blockEntity.getBlockPos());
		if (state.getBlock() instanceof EntityBlock entityBlock) {
			@SuppressWarnings("unchecked")
			BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
			if (ticker != null) {
				ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
			}
		}
	}
}
