/*
 * Builds a block model that bakes a workspace's parts into one quad list. getModelData attaches
 * the workspace block entity under WORKSPACE_ENTITY, and getQuads reads it back. For each part,
 * getQuads fetches the part's own block model, resolves that part's model data through a temporary
 * block entity and optional gathering, and moves the part's quads into workspace space with a
 * PoseStack. Parts that are hidden, display parts, animated in the active slot or drawn
 * dynamically are left out. Without a workspace entity, getQuads and every other model property
 * come from the wrapped backup model.
 */
package brivetro.qmodeling.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.IDynamicBakedModel;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector4f;

import brivetro.qmodeling.block.entity.WorkspaceAnimationData;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.compat.CopycatsModelDataBridge;

public class WorkspaceCompositeBakedModel implements IDynamicBakedModel {
    /**
     * Key linking getModelData to getQuads: the block entity stored here is the only signal that
     * switches getQuads from the backup model to part composition.
     */
    public static final ModelProperty<WorkspaceBlockEntity> WORKSPACE_ENTITY = new ModelProperty<>();

    // Number of ints per vertex in the block vertex format.
    private static final int VERTEX_STRIDE = DefaultVertexFormat.BLOCK.getVertexSize() / 4;

    /**
     * Supplies the quads whenever the model data has no workspace entity, and answers every item,
     * lighting and particle query.
     */
    private final BakedModel backup;

    public WorkspaceCompositeBakedModel(BakedModel backup) {
        this.backup = backup;
    }

    @Override
    public @NotNull ModelData getModelData(@NotNull BlockAndTintGetter level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull ModelData modelData) {
        // When the block entity is a workspace, the returned data holds only WORKSPACE_ENTITY and
        // replaces the incoming modelData instead of adding to it.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof WorkspaceBlockEntity workspace) {
            return ModelData.builder().with(WORKSPACE_ENTITY, workspace).build();
        }
        return modelData;
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand, @NotNull ModelData data, @Nullable RenderType renderType) {
        WorkspaceBlockEntity workspace = data.get(WORKSPACE_ENTITY);
        if (workspace == null) {
            return backup.getQuads(state, side, rand, data, renderType);
        }
        // Every part quad, including each part's face-culled quads, is returned under the null
        // side, so face-specific requests get nothing and would otherwise duplicate geometry.
        if (side != null) {
            return List.of();
        }

        BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
        List<BakedQuad> out = new ArrayList<>();
        PoseStack stack = new PoseStack();
        // Moving to the block center first makes the root transform turn and scale about the
        // middle of the block rather than its corner.
        stack.translate(0.5D, 0.5D, 0.5D);
        BlockState workspaceState = workspace.getBlockState();
        WorkspacePartTransforms.applyWorkspaceRootTransform(stack, workspaceState);
        if (WorkspacePartTransforms.isWorkspaceRootOpen(workspaceState)) {
            Vec3 openOffset = workspace.getOpenModelOffset();
            // The threshold compares squared length, so an offset shorter than about 1.0E-6 blocks
            // is treated as zero and skipped.
            if (openOffset.lengthSqr() > 1.0E-12D) {
                stack.translate(openOffset.x, openOffset.y, openOffset.z);
            }
        }
        boolean workspaceActive = WorkspaceClientSelection.isWorkspaceActive(workspace.getBlockPos());
        // Previewing applies only while this workspace is active, in redstone mode, and showing a
        // model other than the one being edited for redstone.
        boolean previewActiveRedstone = workspaceActive
                && workspace.isRedstoneMode()
                && workspace.getActiveRenderedModelIndex() != workspace.getRedstoneEditingModelIndex();
        // Only an active workspace that is not previewing uses the editable parts list; inactive
        // and previewing workspaces both use the rendered list.
        List<WorkspacePartData> renderedParts = previewActiveRedstone
                ? workspace.getRenderedPartsView()
                : workspaceActive ? workspace.getPartsView() : workspace.getRenderedPartsView();

        // partIndex advances for skipped parts too, so each part keeps its list position and its
        // random seed when other parts are hidden.
        int partIndex = 0;
        for (WorkspacePartData part : renderedParts) {
            if (!part.isVisible() || part.isTextDisplayPart() || part.isImageDisplayPart() || part.isItemDisplayPart()) {
                partIndex++;
                continue;
            }
            if (shouldSkipStaticAnimationPart(workspace, part)) {
                partIndex++;
                continue;
            }
            // Parts picked here are left out of the baked quads entirely.
            if (shouldRenderDynamically(part)) {
                partIndex++;
                continue;
            }

            BakedModel model = dispatcher.getBlockModel(part.getBlockState());
            ModelData modelData = resolveModelData(workspace, part);
            modelData = gatherModelData(workspace, part, model, modelData);
            // Push and pop keep each part's transform off the shared root pose, so transforms
            // never pile up from one part to the next.
            stack.pushPose();
            WorkspacePartTransforms.applyPartTransform(stack, part, workspace.isYuushyaScaleMode());
            // Each part's face quads are gathered for all six directions and then its unculled
            // quads, since culling is ignored for the composite.
            for (Direction direction : Direction.values()) {
                appendTransformedQuads(out, model, part, modelData, renderType, rand, stack, direction, partIndex, workspace.getBlockPos());
            }
            appendTransformedQuads(out, model, part, modelData, renderType, rand, stack, null, partIndex, workspace.getBlockPos());
            stack.popPose();
            partIndex++;
        }

        return out;
    }

    private static void appendTransformedQuads(List<BakedQuad> out, BakedModel model, WorkspacePartData part, ModelData modelData, @Nullable RenderType renderType, RandomSource rand,
                                               PoseStack stack, @Nullable Direction direction, int partIndex, BlockPos workspacePos) {
        // Deterministic seed per part and face so random model variants stay stable.
        long seed = part.getBlockState().getSeed(workspacePos) + (long) partIndex * 31L + (direction == null ? 7L : direction.ordinal());
        // This reseeds the caller's RandomSource for every call. Example: a part at index 3 on
        // NORTH (ordinal 2) gets state seed + 93 + 2, and its null side gets state seed + 93 + 7,
        // so the seven calls per part never share a seed.
        rand.setSeed(seed);
        List<BakedQuad> quads = model.getQuads(part.getBlockState(), direction, rand, modelData, renderType);
        for (BakedQuad quad : quads) {
            out.add(transformQuad(quad, stack, part.getBlockState()));
        }
    }

    private static BakedQuad transformQuad(BakedQuad source, PoseStack stack, BlockState partState) {
        // Cloning leaves the source quad's vertex array unchanged while this copy's positions are
        // rewritten.
        int[] vertices = source.getVertices().clone();
        for (int i = 0; i < 4; i++) {
            int base = VERTEX_STRIDE * i;
            Vector4f position = new Vector4f(Float.intBitsToFloat(vertices[base]), Float.intBitsToFloat(vertices[base + 1]), Float.intBitsToFloat(vertices[base + 2]), 1.0F);
            // Only the position ints are multiplied by the current pose. Color, UV, light and
            // normal ints, and the quad's direction, are copied as they were.
            stack.last().pose().transform(position);
            vertices[base] = Float.floatToRawIntBits(position.x());
            vertices[base + 1] = Float.floatToRawIntBits(position.y());
            vertices[base + 2] = Float.floatToRawIntBits(position.z());
        }

        // Untinted quads (negative index) keep their index. Tinted ones get the part's state
        // encoded so tinting can tell parts apart.
        int tint = source.getTintIndex();
        if (tint >= 0) {
            tint = encodeTintWithState(tint, partState);
        }
        return new BakedQuad(vertices, tint, source.getDirection(), source.getSprite(), source.isShade());
    }

    // Packs the block state id into the upper bits and keeps the original tint index in the low byte.
    private static int encodeTintWithState(int tint, BlockState state) {
        // Example: state id 1000 with tint 2 gives (1000 << 8) | 2 = 256002. Tint indices above
        // 255 keep only their low eight bits.
        return (Block.getId(state) << 8) | (tint & 0xFF);
    }

    /**
     * Billboards and parts with brightness above zero are always dynamic. Copycat parts are
     * dynamic unless the YUUSHA_STYLE copycat mode is set, in which case they are baked here.
     */
    private static boolean shouldRenderDynamically(WorkspacePartData part) {
        if (part.isBillboard()) {
            return true;
        }
        if (part.getBrightness() > 0) {
            return true;
        }
        if (WorkspaceRenderDebugSettings.getCopycatRenderMode() == WorkspaceRenderDebugSettings.CopycatRenderMode.YUUSHA_STYLE) {
            return false;
        }
        return isCopycatPart(part);
    }

    private static boolean shouldSkipStaticAnimationPart(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        // Bones, particle emitters and air parts, and null inputs, are never held back by this
        // check.
        if (workspace == null || part == null || part.isBonePart() || part.isParticleEmitterPart() || part.getBlockState().isAir()) {
            return false;
        }
        int slot = activeAnimationSlot(workspace);
        // A negative slot means no animation is active. Otherwise a part with a track in that slot
        // is left out of the static mesh.
        return slot >= 0 && WorkspaceAnimationData.hasTrack(part.getBlockEntityData(), slot);
    }

    private static int activeAnimationSlot(WorkspaceBlockEntity workspace) {
        BlockPos workspacePos = workspace.getBlockPos();
        // A client-side animation preview for this position takes priority over the entity's own
        // renderable slot.
        if (WorkspaceClientSelection.hasAnimationPreview(workspacePos)) {
            return WorkspaceClientSelection.getAnimationPreviewSlot(workspacePos);
        }
        return workspace.getRenderableAnimationSlot();
    }

    private static boolean isCopycatPart(WorkspacePartData part) {
        if (part == null) {
            return false;
        }
        return CopycatsModelDataBridge.isCopycatPart(part.getBlockState(), part.getBlockEntityData());
    }

    private static ModelData resolveModelData(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        if (WorkspaceRenderDebugSettings.isUseCopycatsApiBridge()) {
            ModelData apiData = CopycatsModelDataBridge.resolveModelDataFromApi(part.getBlockState(), part.getBlockEntityData(), workspace.getLevel(), workspace.getBlockPos());
            // This is a reference comparison with ModelData.EMPTY. When it fails, or the bridge is
            // off, the data is rebuilt from a temporary block entity.
            if (apiData != ModelData.EMPTY) {
                return apiData;
            }
        }

        if (!part.getBlockState().hasBlockEntity()) {
            return ModelData.EMPTY;
        }
        if (part.getBlockState().getBlock() instanceof EntityBlock entityBlock) {
            // The temporary entity is created at the workspace's position with the part's state
            // and is used only to read its model data.
            BlockEntity temp = entityBlock.newBlockEntity(workspace.getBlockPos(), part.getBlockState());
            if (temp == null) {
                return ModelData.EMPTY;
            }
            try {
                if (workspace.getLevel() != null) {
                    temp.setLevel(workspace.getLevel());
                }
                CompoundTag data = CopycatsModelDataBridge.buildBlockEntityLoadTag(part.getBlockState(), part.getBlockEntityData());
                if (!data.isEmpty()) {
                    CompoundTag loadTag = data.copy();
                    // The coordinates in the load tag are forced to zero whatever the workspace
                    // position is.
                    loadTag.putInt("x", 0);
                    loadTag.putInt("y", 0);
                    loadTag.putInt("z", 0);
                    // An id is added only when none is present.
                    if (!loadTag.contains("id", Tag.TAG_STRING)) {
                        ResourceLocation typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(temp.getType());
                        if (typeId != null) {
                            loadTag.putString("id", typeId.toString());
                        }
                    }
                    // Stored part data is loaded with the level's registries, or with built-in
                    // registries when there is no level.
                    temp.loadWithComponents(loadTag, registryProvider(workspace));
                }
                // The entity requests a model data update and runs onLoad before its model data is
                // read.
                temp.requestModelDataUpdate();
                temp.onLoad();
                return temp.getModelData();
            } catch (Exception ignored) {
                return ModelData.EMPTY;
            }
        }
        return ModelData.EMPTY;
    }

    private static ModelData gatherModelData(WorkspaceBlockEntity workspace, WorkspacePartData part, BakedModel model, ModelData blockEntityData) {
        // With gathering off or no level, the data resolved from the block entity is used
        // unchanged.
        if (!WorkspaceRenderDebugSettings.isUseGatherModelData()) {
            return blockEntityData;
        }
        if (workspace.getLevel() == null) {
            return blockEntityData;
        }
        try {
            // The level is queried at the workspace's position but with the part's state, because
            // parts have no position of their own in the level.
            ModelData gathered = model.getModelData(workspace.getLevel(), workspace.getBlockPos(), part.getBlockState(), blockEntityData);
            return mergeModelData(blockEntityData, gathered);
        } catch (Exception ignored) {
            return blockEntityData;
        }
    }

    private static ModelData mergeModelData(ModelData first, ModelData second) {
        // A null or EMPTY argument yields the other argument, and EMPTY if both are missing,
        // without building anything.
        if (first == null || first == ModelData.EMPTY) {
            return second == null ? ModelData.EMPTY : second;
        }
        if (second == null || second == ModelData.EMPTY) {
            return first;
        }
        // Second's properties are written after first's, so a property in both ends up with
        // second's value.
        ModelData.Builder builder = ModelData.builder();
        copyModelData(first, builder);
        copyModelData(second, builder);
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static void copyModelData(ModelData from, ModelData.Builder to) {
        for (ModelProperty<?> property : from.getProperties()) {
            copyModelProperty(to, from, property);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void copyModelProperty(ModelData.Builder to, ModelData from, ModelProperty<T> property) {
        to.with(property, from.get(property));
    }

    private static CompoundTag buildBlockEntityLoadTag(CompoundTag storedData) {
        CompoundTag loadData = new CompoundTag();
        if (storedData == null || storedData.isEmpty()) {
            return loadData;
        }
        if (storedData.contains("BlockEntityTag", Tag.TAG_COMPOUND)) {
            copyCompound(loadData, storedData.getCompound("BlockEntityTag"));
        }
        if (storedData.contains("BlockEntityData", Tag.TAG_COMPOUND)) {
            copyCompound(loadData, storedData.getCompound("BlockEntityData"));
        }
        for (String key : storedData.getAllKeys()) {
            if ("BlockEntityTag".equals(key) || "BlockEntityData".equals(key) || isItemOnlyKey(key)) {
                continue;
            }
            Tag value = storedData.get(key);
            if (value != null) {
                loadData.put(key, value.copy());
            }
        }
        return loadData;
    }

    private static void copyCompound(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }

    private static boolean isItemOnlyKey(String key) {
        return "BlockStateTag".equals(key)
                || "Damage".equals(key)
                || "RepairCost".equals(key)
                || "display".equals(key)
                || "Enchantments".equals(key)
                || "HideFlags".equals(key)
                || "AttributeModifiers".equals(key)
                || "CanDestroy".equals(key)
                || "CanPlaceOn".equals(key);
    }

    private static HolderLookup.Provider registryProvider(WorkspaceBlockEntity workspace) {
        // A workspace without a level gets a provider built from the built-in registry of
        // registries.
        return workspace.getLevel() == null
                ? RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                : workspace.getLevel().registryAccess();
    }

    @Override
    public @NotNull List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, @NotNull RandomSource rand) {
        // Calls without model data can never carry a workspace entity, so they always use the
        // backup model.
        return backup.getQuads(state, side, rand);
    }

    /**
     * These properties have no per-part form, so the composite reports the backup model's values
     * for them.
     */
    @Override
    public boolean useAmbientOcclusion() {
        return backup.useAmbientOcclusion();
    }

    @Override
    public boolean isGui3d() {
        return backup.isGui3d();
    }

    @Override
    public boolean usesBlockLight() {
        return backup.usesBlockLight();
    }

    @Override
    public boolean isCustomRenderer() {
        return backup.isCustomRenderer();
    }

    @Override
    public @NotNull TextureAtlasSprite getParticleIcon() {
        return backup.getParticleIcon();
    }

    @Override
    public @NotNull ItemTransforms getTransforms() {
        return backup.getTransforms();
    }

    @Override
    public @NotNull ItemOverrides getOverrides() {
        return backup.getOverrides();
    }
}
