/*
 * Spawns client-side particles for workspace parts set up as particle emitters, at most once per
 * part per game tick. render walks the rendered parts and reads each part's emitter tag. It gates
 * on the enabled flag, the delay and a static per-part last-emit map, then builds ParticleOptions
 * from the tag and spawns the requested count around the part's posed position. Spread and
 * velocity are drawn in the part's local frame and rotated by its Z·Y·X Euler rotation. Parts with
 * brightness above zero go through the particle engine so each spawned particle can be flagged in
 * WorkspaceParticleGlowRegistry.
 */
package brivetro.qmodeling.client.render;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.ShriekParticleOption;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.particles.VibrationParticleOption;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.BlockPositionSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.block.entity.WorkspaceParticleData;

public final class WorkspaceParticleEmitterRenderer {
    /**
     * Last game tick in which each part emitted, keyed by part id and shared by all workspaces. It
     * keeps render, which can run several times within one tick, from emitting twice in the same
     * tick.
     */
    private static final Map<UUID, Long> LAST_EMIT_TICKS = new HashMap<>();
    private static final Vec3 DEFAULT_ROTATION = Vec3.ZERO;

    private WorkspaceParticleEmitterRenderer() {
    }

    public static void render(
            WorkspaceBlockEntity workspace,
            List<WorkspacePartData> renderedParts,
            Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap
    ) {
        // renderedParts must be non-null; without a client level there is nowhere to spawn
        // particles.
        if (workspace == null || renderedParts.isEmpty() || !(workspace.getLevel() instanceof ClientLevel clientLevel)) {
            return;
        }

        long tick = clientLevel.getGameTime();
        RandomSource random = clientLevel.random;
        Vec3 workspaceCenter = Vec3.atCenterOf(workspace.getBlockPos());

        for (WorkspacePartData part : renderedParts) {
            if (!part.isVisible() || !part.isParticleEmitterPart()) {
                continue;
            }

            CompoundTag emitter = WorkspaceParticleData.getParticleEmitterTag(part.getBlockEntityData());
            if (!emitter.getBoolean("Enabled")) {
                continue;
            }

            int delay = emitter.getInt("Delay");
            // A Delay of 0 or less emits every tick, while a Delay of 5 emits only on ticks where
            // game time is a multiple of 5. The same value is reused below as the vibration travel
            // time and the shriek delay.
            if (delay > 0 && tick % delay != 0L) {
                continue;
            }

            Long lastTick = LAST_EMIT_TICKS.get(part.getId());
            if (lastTick != null && lastTick == tick) {
                continue;
            }
            LAST_EMIT_TICKS.put(part.getId(), tick);

            String renderMode = emitter.getString("RenderMode");
            int requestedCount = emitter.getInt("Count");
            // low_detail halves the count with a floor of 1 before clamping to 0..128: a request
            // of 7 gives 3, and a request of 300 gives 128 in any mode.
            int count = Mth.clamp(
                    "low_detail".equals(renderMode) ? Math.max(1, requestedCount / 2) : requestedCount,
                    0,
                    128
            );
            if (count <= 0) {
                continue;
            }

            // A resolved rig pose, when present, replaces the part's stored position and rotation;
            // a null map or a missing entry falls back to the stored values.
            WorkspaceBoneRig.ResolvedPose resolvedPose = poseMap == null ? null : poseMap.get(part.getId());
            Vec3 resolvedPosition = resolvedPose == null ? part.getPosition() : resolvedPose.position();
            Vec3 resolvedRotation = resolvedPose == null ? part.getRotation() : resolvedPose.rotation();

            // The origin passed here only serves as the base for vibration targets.
            ParticleOptions options = buildParticleOptions(
                    emitter,
                    workspaceCenter.add(resolvedPosition)
            );
            if (options == null) {
                continue;
            }

            // Part positions are offsets from the block's center.
            Vec3 origin = workspaceCenter.add(resolvedPosition);
            double spreadX = emitter.getDouble("SpreadX");
            double spreadY = emitter.getDouble("SpreadY");
            double spreadZ = emitter.getDouble("SpreadZ");
            double speed = emitter.getDouble("Speed");
            boolean alwaysVisible = "always_visible".equals(renderMode);
            // Any positive brightness selects the emissive path, which takes precedence over
            // always_visible.
            boolean emissive = part.getBrightness() > 0;

            for (int i = 0; i < count; i++) {
                // Because the samples are Gaussian, each Spread value acts as a standard deviation
                // per axis in the part's local frame, and Speed does the same for each velocity
                // component.
                Vec3 localSpreadOffset = new Vec3(
                        random.nextGaussian() * spreadX,
                        random.nextGaussian() * spreadY,
                        random.nextGaussian() * spreadZ
                );
                Vec3 rotatedSpreadOffset = rotateLocalVector(localSpreadOffset, resolvedRotation);
                Vec3 spawnPos = origin.add(rotatedSpreadOffset);

                Vec3 localVelocity = new Vec3(
                        random.nextGaussian() * speed,
                        random.nextGaussian() * speed,
                        random.nextGaussian() * speed
                );
                Vec3 rotatedVelocity = rotateLocalVector(localVelocity, resolvedRotation);

                if (emissive) {
                    // Created through the particle engine rather than the level so the Particle
                    // instance is returned and can be tagged; a null result is ignored by
                    // markEmissive.
                    Particle particle = Minecraft.getInstance().particleEngine.createParticle(
                            options,
                            spawnPos.x,
                            spawnPos.y,
                            spawnPos.z,
                            rotatedVelocity.x,
                            rotatedVelocity.y,
                            rotatedVelocity.z
                    );
                    WorkspaceParticleGlowRegistry.markEmissive(particle);
                } else if (alwaysVisible) {
                    clientLevel.addAlwaysVisibleParticle(
                            options,
                            spawnPos.x,
                            spawnPos.y,
                            spawnPos.z,
                            rotatedVelocity.x,
                            rotatedVelocity.y,
                            rotatedVelocity.z
                    );
                } else {
                    clientLevel.addParticle(
                            options,
                            spawnPos.x,
                            spawnPos.y,
                            spawnPos.z,
                            rotatedVelocity.x,
                            rotatedVelocity.y,
                            rotatedVelocity.z
                    );
                }
            }
        }

        // Pruning runs only past 4096 entries and drops ids that have not emitted for more than 40
        // ticks, which bounds the map's growth.
        if (LAST_EMIT_TICKS.size() > 4096) {
            LAST_EMIT_TICKS.entrySet().removeIf(entry -> tick - entry.getValue() > 40L);
        }
    }

    /**
     * Builds the same Z·Y·X rotation as WorkspacePartTransforms.applyEulerRotation so particle
     * offsets line up with the rendered part. A null vector yields zero, and a null rotation means
     * no rotation.
     */
    private static Vec3 rotateLocalVector(Vec3 localVector, Vec3 rotationDegrees) {
        if (localVector == null) {
            return Vec3.ZERO;
        }

        Vec3 rotation = rotationDegrees == null ? DEFAULT_ROTATION : rotationDegrees;
        Quaternionf quaternion = new Quaternionf()
                .rotateZ((float) Math.toRadians(rotation.z))
                .rotateY((float) Math.toRadians(rotation.y))
                .rotateX((float) Math.toRadians(rotation.x));
        Matrix3f matrix = new Matrix3f().set(quaternion);
        Vector3f result = matrix.transform(new Vector3f(
                (float) localVector.x,
                (float) localVector.y,
                (float) localVector.z
        ));
        return new Vec3(result.x, result.y, result.z);
    }

    /**
     * Falls back to smoke for an unparsable or unregistered id, and for any registered type
     * needing data not handled below. Parameterless types are returned as they are.
     */
    private static ParticleOptions buildParticleOptions(CompoundTag emitter, Vec3 origin) {
        String typeId = WorkspaceParticleData.sanitizeType(emitter.getString("Type"));
        ResourceLocation key = ResourceLocation.tryParse(typeId);
        if (key == null || !BuiltInRegistries.PARTICLE_TYPE.containsKey(key)) {
            return ParticleTypes.SMOKE;
        }

        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.get(key);
        if (type instanceof SimpleParticleType simple) {
            return simple;
        }

        if ("minecraft:dust".equals(typeId)) {
            return new DustParticleOptions(
                    readColorVector(emitter, "ColorPrimary"),
                    emitter.getFloat("Size")
            );
        }

        if ("minecraft:dust_color_transition".equals(typeId)) {
            return new DustColorTransitionOptions(
                    readColorVector(emitter, "ColorPrimary"),
                    readColorVector(emitter, "ColorSecondary"),
                    emitter.getFloat("Size")
            );
        }

        // The unchecked cast relies on these four ids being registered with BlockParticleOption
        // data; the Resource string supplies the block state.
        if ("minecraft:block".equals(typeId)
                || "minecraft:block_marker".equals(typeId)
                || "minecraft:falling_dust".equals(typeId)
                || "minecraft:dust_pillar".equals(typeId)) {
            @SuppressWarnings("unchecked")
            ParticleType<BlockParticleOption> blockType = (ParticleType<BlockParticleOption>) type;
            return new BlockParticleOption(
                    blockType,
                    parseBlockState(emitter.getString("Resource"))
            );
        }

        if ("minecraft:item".equals(typeId)) {
            ItemStack stack = parseItemStack(emitter.getString("Resource"));
            return new ItemParticleOption(ParticleTypes.ITEM, stack);
        }

        // The vibration travels to a block offset from the emitter and arrives after Delay ticks.
        if ("minecraft:vibration".equals(typeId)) {
            BlockPos target = parseTarget(origin, emitter.getString("Extra"));
            return new VibrationParticleOption(new BlockPositionSource(target), emitter.getInt("Delay"));
        }

        if ("minecraft:shriek".equals(typeId)) {
            return new ShriekParticleOption(emitter.getInt("Delay"));
        }

        return ParticleTypes.SMOKE;
    }

    /**
     * Reads a packed 0xRRGGBB int and ignores higher bits: 0xFF8000 gives (1.0, about 0.502, 0.0).
     * A missing key reads as 0, which is black.
     */
    private static Vector3f readColorVector(CompoundTag emitter, String key) {
        int rgb = emitter.getInt(key);
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        return new Vector3f(r, g, b);
    }

    /**
     * Accepts id[name=value,...], for example minecraft:oak_log[axis=x]. Blank text or an unknown
     * block falls back to stone. Without a closing bracket after '[', the id is still cut at '['
     * but no properties are read.
     */
    private static BlockState parseBlockState(String raw) {
        String source = WorkspaceParticleData.sanitizeText(raw, 256);
        if (source.isBlank()) {
            return Blocks.STONE.defaultBlockState();
        }

        String blockId = source;
        String propertiesSource = "";
        int bracketStart = source.indexOf('[');
        int bracketEnd = source.lastIndexOf(']');
        if (bracketStart >= 0) {
            blockId = source.substring(0, bracketStart).trim();
            if (bracketEnd > bracketStart) {
                propertiesSource = source.substring(bracketStart + 1, bracketEnd);
            }
        }

        ResourceLocation blockKey = ResourceLocation.tryParse(blockId);
        Block block = blockKey == null
                ? Blocks.STONE
                : BuiltInRegistries.BLOCK.getOptional(blockKey).orElse(Blocks.STONE);
        BlockState state = block.defaultBlockState();
        if (propertiesSource.isBlank()) {
            return state;
        }

        for (String entry : propertiesSource.split(",")) {
            String trimmed = entry.trim();
            int equals = trimmed.indexOf('=');
            // Skips entries with no '=', with an empty name such as "=x", or with nothing after
            // '='.
            if (equals <= 0 || equals >= trimmed.length() - 1) {
                continue;
            }

            String propertyName = trimmed.substring(0, equals).trim();
            String valueName = trimmed.substring(equals + 1).trim();
            // Property names the block does not define are ignored. Each accepted pair is applied
            // through applyStateTag as a one-entry tag.
            Property<?> property = state.getBlock().getStateDefinition().getProperty(propertyName);
            if (property == null) {
                continue;
            }

            state = WorkspacePartData.applyStateTag(state, singlePropertyTag(propertyName, valueName));
        }

        return state;
    }

    private static CompoundTag singlePropertyTag(String propertyName, String valueName) {
        CompoundTag tag = new CompoundTag();
        tag.putString(propertyName, valueName);
        return tag;
    }

    private static ItemStack parseItemStack(String raw) {
        String source = WorkspaceParticleData.sanitizeText(raw, 256);
        if (source.isBlank()) {
            return new ItemStack(Blocks.STONE);
        }

        // Everything from the first '{' on is dropped, so only the item id is used and the result
        // is a plain stack of one.
        int nbtStart = source.indexOf('{');
        if (nbtStart >= 0) {
            source = source.substring(0, nbtStart).trim();
        }

        ResourceLocation itemKey = ResourceLocation.tryParse(source);
        Item item = itemKey == null
                ? Blocks.STONE.asItem()
                : BuiltInRegistries.ITEM.getOptional(itemKey).orElse(Blocks.STONE.asItem());
        return new ItemStack(item);
    }

    /**
     * Extra holds three offsets separated by spaces and/or commas, added to the origin. Origin
     * (10.5, 64.5, -3.5) with "0, 2, 0" gives block (10, 66, -4). Fewer than three numbers, or a
     * non-numeric one, targets the origin's own block, and pieces beyond the third are ignored.
     */
    private static BlockPos parseTarget(Vec3 origin, String raw) {
        String source = WorkspaceParticleData.sanitizeText(raw, 256);
        if (source.isBlank()) {
            return BlockPos.containing(origin);
        }

        String[] pieces = source.replace(',', ' ').trim().split("\\s+");
        if (pieces.length < 3) {
            return BlockPos.containing(origin);
        }

        try {
            double x = Double.parseDouble(pieces[0]);
            double y = Double.parseDouble(pieces[1]);
            double z = Double.parseDouble(pieces[2]);
            return BlockPos.containing(origin.add(x, y, z));
        } catch (NumberFormatException ignored) {
            return BlockPos.containing(origin);
        }
    }
}
