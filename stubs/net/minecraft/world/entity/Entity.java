// Stand-in for Minecraft's Entity (host), written from qmodeling's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Position, rotation, riding and synched data; no physics beyond plain movement. */
public abstract class Entity implements SyncedDataHolder {
	private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

	private final EntityType<?> type;
	private Level level;
	private int id = ENTITY_COUNTER.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	public boolean noPhysics;
	public boolean blocksBuilding;
	protected final SynchedEntityData entityData;
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;
	private Vec3 deltaMovement = Vec3.ZERO;
	private final List<Entity> passengers = new ArrayList<>();
	private Entity vehicle;
	private RemovalReason removalReason;

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
		defineSynchedData(builder);
		this.entityData = builder.build();
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

	protected abstract void readAdditionalSaveData(CompoundTag tag);

	protected abstract void addAdditionalSaveData(CompoundTag tag);

	/**
	 * This stub does nothing here, while Minecraft's Entity refreshes its dimensions when the pose
	 * entry changes.
	 */
	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
	}

	public EntityType<?> getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public SynchedEntityData getEntityData() {
		return entityData;
	}

	/**
	 * This is an empty body here, while Minecraft's Entity runs baseTick, which handles fire,
	 * fluids and portals.
	 */
	public void tick() {
	}

	/** A rider ticks after its vehicle, which then places it. */
	public void rideTick() {
		setDeltaMovement(Vec3.ZERO);
		tick();
		if (vehicle != null) {
			vehicle.positionRider(this);
		}
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void moveTo(double x, double y, double z, float yRot, float xRot) {
		setPos(x, y, z);
		setYRot(yRot);
		setXRot(xRot);
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	/** The unit vector the entity looks along: yRot 0 looks south (+Z), xRot 90 down. */
	public Vec3 getLookAngle() {
		double yaw = Math.toRadians(yRot);
		double pitch = Math.toRadians(xRot);
		return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
	}

	/** Turns by mouse movement: 0.15 degrees a unit, the pitch kept within straight up and down. */
	public void turn(double yRotDelta, double xRotDelta) {
		setYRot(yRot + (float) yRotDelta * 0.15F);
		setXRot(Math.max(-90.0F, Math.min(90.0F, xRot + (float) xRotDelta * 0.15F)));
	}

	public Direction getDirection() {
		return Direction.fromYRot(yRot);
	}

	public Vec3 getDeltaMovement() {
		return deltaMovement;
	}

	public void setDeltaMovement(Vec3 deltaMovement) {
		this.deltaMovement = deltaMovement;
	}

	/** Moves by the vector; the stand-in has no block collision. */
	public void move(MoverType moverType, Vec3 movement) {
		setPos(x + movement.x, y + movement.y, z + movement.z);
	}

	public AABB getBoundingBox() {
		double half = type.getWidth() / 2.0D;
		return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
	}

	public double distanceToSqr(Vec3 point) {
		return position().distanceToSqr(point);
	}

	public double distanceToSqr(Entity other) {
		return distanceToSqr(other.position());
	}

	public List<Entity> getPassengers() {
		return List.copyOf(passengers);
	}

	public boolean isPassenger() {
		return vehicle != null;
	}

	public boolean isVehicle() {
		return !passengers.isEmpty();
	}

	public Entity getVehicle() {
		return vehicle;
	}

	public boolean startRiding(Entity vehicle) {
		return startRiding(vehicle, false);
	}

	/** Without force, the vehicle must accept the passenger. */
	public boolean startRiding(Entity vehicle, boolean force) {
		// Minecraft's Entity also refuses a vehicle whose chain of vehicles leads back to this
		// entity, while this stub checks only the entity itself.
		if (vehicle == this.vehicle || vehicle == this) {
			return false;
		}
		if (!force && !vehicle.canAddPassenger(this)) {
			return false;
		}
		if (isPassenger()) {
			stopRiding();
		}
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}

	public void stopRiding() {
		if (vehicle != null) {
			Entity old = vehicle;
			vehicle = null;
			old.passengers.remove(this);
		}
	}

	public void ejectPassengers() {
		for (Entity passenger : getPassengers()) {
			passenger.stopRiding();
		}
	}

	protected boolean canAddPassenger(Entity passenger) {
		return passengers.isEmpty();
	}

	public void positionRider(Entity passenger) {
		positionRider(passenger, Entity::setPos);
	}

	protected void positionRider(Entity passenger, MoveFunction moveFunction) {
		// This stub seats the rider at the vehicle's type height, while Minecraft's Entity places
		// it by the passenger attachment points.
		moveFunction.accept(passenger, getX(), getY() + type.getHeight(), getZ());
	}

	public boolean isPickable() {
		return false;
	}

	/**
	 * This stub always returns true, while Minecraft's Entity shows the fire only while the entity
	 * is burning and is not a spectator.
	 */
	public boolean displayFireAnimation() {
		return true;
	}

	public boolean isRemoved() {
		return removalReason != null;
	}

	public void discard() {
		remove(RemovalReason.DISCARDED);
	}

	public void remove(RemovalReason reason) {
		if (removalReason != null) {
			return;
		}
		ejectPassengers();
		stopRiding();
		removalReason = reason;
		if (level != null) {
			level.removeEntity(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + type + " #" + id + " at " + x + ", " + y + ", " + z + "]";
	}

	@FunctionalInterface
	public interface MoveFunction {
		void accept(Entity entity, double x, double y, double z);
	}

	public enum RemovalReason {
		KILLED,
		DISCARDED,
		UNLOADED_TO_CHUNK,
		CHANGED_DIMENSION
	}
}
