/*
 * Draws a workspace block's parts (block states, text, images, items and bones) under the block's
 * root transform, then adds selection boxes, bone lines, a transform gizmo and two kinds of glow
 * on top. render picks the editing or the rendered parts list and runs it through animation
 * sampling and bone pose resolution. Each list is then walked as a tree whose roots are parts
 * without a bone parent, with one pushed pose per node so children inherit their parent's
 * transform. Block parts drawn dynamically get a temporary block entity and model data, kept in a
 * shared 256-entry least-recently-used map while no animation is running. Lines go into the shared
 * lines() buffer and are flushed while the depth test always passes, and depth state is restored
 * in finally blocks.
 */
package brivetro.qmodeling.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import brivetro.qmodeling.block.entity.WorkspaceAnimationData;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.WorkspaceClientSelection;
import brivetro.qmodeling.client.compat.CopycatsModelDataBridge;
import brivetro.qmodeling.client.compat.VS2Compat;

public class WorkspaceBlockEntityRenderer implements BlockEntityRenderer<WorkspaceBlockEntity> {
    /**
     * Tag key that copyWithPose writes into the block entity data of animated copies.
     * isForceDynamicRenderPart reads it, so a flagged part always takes the dynamic path and is
     * kept out of the static context cache.
     */
    private static final String KEY_FORCE_DYNAMIC_RENDER = "QModelingForceDynamicRender";
    private static final boolean SHOW_DEBUG_HITBOXES = false;
    /**
     * Upper bound on entries in the copycat model data cache; the 257th insertion evicts the least
     * recently used entry.
     */
    private static final int COPYCAT_MODEL_DATA_CACHE_LIMIT = 256;
    /**
     * Upper bound on cached dynamic render contexts; going past it evicts the least recently
     * accessed context together with its temporary block entity.
     */
    private static final int STATIC_DYNAMIC_RENDER_CACHE_LIMIT = 256;
    /**
     * Half-width of the debug cube drawn at each move gizmo axis tip, so each tip box spans 0.48
     * blocks per side.
     */
    private static final float MOVE_HITBOX_RADIUS = 0.24F;
    /**
     * Half-width of the debug cube at each scale gizmo axis tip, a little larger than the move
     * value.
     */
    private static final float SCALE_HITBOX_RADIUS = 0.26F;
    /**
     * World units per font pixel: a 40-pixel-wide line comes out 40 × 0.025 = 1.0 block wide.
     */
    private static final float TEXT_BASE_SCALE = 0.025F;
    /**
     * Passing true as the third constructor argument makes the map access-ordered, so get moves an
     * entry to the tail. removeEldestEntry then drops the head, the least recently used entry,
     * whenever a put pushes the size past the limit.
     */
    private static final Map<String, ModelData> COPYCAT_MODEL_DATA_CACHE = new LinkedHashMap<>(COPYCAT_MODEL_DATA_CACHE_LIMIT, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ModelData> eldest) {
            return size() > COPYCAT_MODEL_DATA_CACHE_LIMIT;
        }
    };
    /**
     * Same access-ordered eviction scheme, keyed by buildStaticDynamicRenderCacheKey. The map is
     * static and shared by every renderer instance, so resolveDynamicRenderContext reads and
     * writes it only inside synchronized blocks.
     */
    private static final Map<String, DynamicRenderContext> STATIC_DYNAMIC_RENDER_CACHE = new LinkedHashMap<>(STATIC_DYNAMIC_RENDER_CACHE_LIMIT, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, DynamicRenderContext> eldest) {
            return size() > STATIC_DYNAMIC_RENDER_CACHE_LIMIT;
        }
    };

    /**
     * Supplies baked models, renderSingleBlock and the model renderer used for world-lit
     * tessellation; taken once from the provider context.
     */
    private final BlockRenderDispatcher blockRenderDispatcher;

    public WorkspaceBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.blockRenderDispatcher = context.getBlockRenderDispatcher();
    }

    /**
     * Lets the workspace stay drawn from up to 512 blocks away instead of the block entity
     * renderer default.
     */
    @Override
    public int getViewDistance() {
        return 512;
    }

    @Override
    public void render(WorkspaceBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // One push here is matched by the pop at the end, so the centering, root transform and
        // open offset never leak to the caller's pose stack.
        poseStack.pushPose();
        // Moving to the block center first makes the root transform rotate the model about the
        // middle of the workspace block rather than its corner.
        poseStack.translate(0.5D, 0.5D, 0.5D);
        BlockState workspaceState = blockEntity.getBlockState();
        WorkspacePartTransforms.applyWorkspaceRootTransform(poseStack, workspaceState);
        if (WorkspacePartTransforms.isWorkspaceRootOpen(workspaceState)) {
            Vec3 openOffset = blockEntity.getOpenModelOffset();
            // The squared-length check skips the translation for a zero offset; any offset longer
            // than 1.0E-6 blocks is applied.
            if (openOffset.lengthSqr() > 1.0E-12D) {
                poseStack.translate(openOffset.x, openOffset.y, openOffset.z);
            }
        }

        // Every selection and gizmo setting is looked up once by block position and reused for the
        // whole frame.
        WorkspaceClientSelection.GizmoTool gizmoTool = WorkspaceClientSelection.getGizmoTool(blockEntity.getBlockPos());
        WorkspaceClientSelection.GizmoAxis activeAxis = WorkspaceClientSelection.getActiveAxis(blockEntity.getBlockPos());
        WorkspaceClientSelection.TransformSpace transformSpace = WorkspaceClientSelection.getTransformSpace(blockEntity.getBlockPos());
        Vec3 gizmoPivot = WorkspaceClientSelection.getGizmoPivot(blockEntity.getBlockPos());
        boolean workspaceActive = WorkspaceClientSelection.isWorkspaceActive(blockEntity.getBlockPos());
        boolean previewAnimation = WorkspaceClientSelection.hasAnimationPreview(blockEntity.getBlockPos());
        // True only when the workspace is being edited in redstone mode and the model index
        // currently shown differs from the one being edited. For example, editing index 0 while
        // index 2 is active shows the live rendered parts instead of the editing list.
        boolean previewActiveRedstone = workspaceActive && blockEntity.isRedstoneMode() && blockEntity.getActiveRenderedModelIndex() != blockEntity.getRedstoneEditingModelIndex();

        // When no animation preview or runtime slot is active, the parts view comes back
        // unchanged, so editingParts can be the very list the block entity exposes.
        List<WorkspacePartData> editingParts = createAnimatedRenderParts(blockEntity, blockEntity.getPartsView(), partialTick);
        Map<UUID, WorkspaceBoneRig.ResolvedPose> editingPoseMap = WorkspaceBoneRig.resolvePoseMap(editingParts);
        // The first part marked primary-selected wins. Without one, no gizmo or pivot marker is
        // drawn and the overlay pass runs only if the workspace is active.
        WorkspacePartData primary = null;
        for (WorkspacePartData part : editingParts) {
            if (WorkspaceClientSelection.isPrimarySelected(blockEntity.getBlockPos(), part.getId())) {
                primary = part;
                break;
            }
        }

        // Priority: an animation preview shows the editing parts; otherwise a redstone preview
        // shows the rendered parts; otherwise an active workspace shows the editing parts;
        // otherwise the rendered parts are shown as they would appear in the world.
        List<WorkspacePartData> renderedParts = previewAnimation
                ? editingParts
                : previewActiveRedstone
                ? createAnimatedRenderParts(blockEntity, blockEntity.getRenderedPartsView(), partialTick)
                : workspaceActive
                ? editingParts
                : createAnimatedRenderParts(blockEntity, blockEntity.getRenderedPartsView(), partialTick);
        // Identity comparison: when the rendered list is the editing list, its already resolved
        // pose map is reused instead of being resolved a second time.
        Map<UUID, WorkspaceBoneRig.ResolvedPose> renderedPoseMap = renderedParts == editingParts
                ? editingPoseMap
                : WorkspaceBoneRig.resolvePoseMap(renderedParts);

        // Track whether the lines or glow outline buffers received vertices, so that only buffers
        // with pending work are explicitly ended in the finally blocks.
        boolean flushLines = false;
        boolean flushGlow = false;
        try {
            VertexConsumer outlineBuffer = bufferSource.getBuffer(RenderType.lines());
            // Can be null when the client or its render buffers are missing; the vanilla glow pass
            // then draws nothing.
            OutlineBufferSource glowBufferSource = resolveGlowBufferSource();
            if (primary != null) {
                poseStack.pushPose();
                // The gizmo sits at the pivot chosen by the selection state, not necessarily at
                // the primary part's position; the pushed pose keeps that offset away from the
                // part rendering below.
                poseStack.translate(gizmoPivot.x, gizmoPivot.y, gizmoPivot.z);
                drawPivotMarker(poseStack, outlineBuffer);
                if (transformSpace == WorkspaceClientSelection.TransformSpace.LOCAL) {
                    // In local space the gizmo takes the primary part's resolved rotation. If the
                    // pose map has no entry for it, a pose built from the part's own position,
                    // rotation and scale with an identity matrix stands in, so its raw rotation is
                    // used.
                    Vec3 primaryRotation = primary == null ? Vec3.ZERO : renderedPoseMap.getOrDefault(primary.getId(), new WorkspaceBoneRig.ResolvedPose(primary.getPosition(), primary.getRotation(), primary.getScale(), new Matrix4f())).rotation();
                    WorkspacePartTransforms.applyEulerRotation(poseStack, primaryRotation);
                }
                drawGizmo(poseStack, outlineBuffer, gizmoTool, activeAxis);
                poseStack.popPose();
                flushLines = true;
            }
            // Parts are drawn first, then particle emitters receive the same list and pose map, so
            // emitters follow the same animated positions.
            renderPartHierarchy(blockEntity, renderedParts, poseStack, bufferSource, packedOverlay, packedLight, renderedPoseMap);
            WorkspaceParticleEmitterRenderer.render(blockEntity, renderedParts, renderedPoseMap);
            // A text, image or item part's own render type ends the shared lines batch, so the lines
            // buffer is asked for again before more lines are drawn.
            outlineBuffer = bufferSource.getBuffer(RenderType.lines());
            // Two glow styles: parts whose glow mode is not "glow" get a coloured line box in the
            // lines buffer, and parts in "glow" mode are drawn into the vanilla entity outline
            // buffer.
            if (renderGlowHierarchy(blockEntity, renderedParts, poseStack, outlineBuffer)) {
                flushLines = true;
            }
            if (renderVanillaGlowHierarchy(blockEntity, renderedParts, poseStack, glowBufferSource, packedOverlay, packedLight, renderedPoseMap)) {
                flushGlow = true;
            }
            // The overlay pass runs only while editing or while a primary part is selected, so a
            // finished model in the world shows no selection or bone lines.
            if (workspaceActive || primary != null) {
                RenderSystem.enableDepthTest();
                // GL_ALWAYS with depth writes off lets bones and selection boxes be seen through
                // solid parts without hiding anything drawn later.
                RenderSystem.depthFunc(GL11.GL_ALWAYS);
                RenderSystem.depthMask(false);
                try {
                    if (workspaceActive) {
                        renderBoneOverlay(blockEntity, renderedParts, renderedPoseMap, poseStack, outlineBuffer);
                        flushLines = true;
                    }
                    renderSelectionHierarchy(blockEntity, renderedParts, poseStack, outlineBuffer);
                    flushLines = true;
                } finally {
                    // The lines batch is flushed here, while the depth test is still GL_ALWAYS, so
                    // the overlay draws through other geometry. Restoring GL_LEQUAL first would
                    // leave the lines queued and drawn later with normal depth, hidden behind
                    // blocks. When a primary part is selected, the gizmo and glow box lines
                    // already sit in the same lines() buffer, so they are flushed with GL_ALWAYS
                    // as well, unless a part's render type ended that batch first. Only a concrete
                    // BufferSource can be flushed; any other source keeps the lines queued.
                    if (flushLines && bufferSource instanceof MultiBufferSource.BufferSource bufferSourceImpl) {
                        bufferSourceImpl.endBatch(RenderType.lines());
                        flushLines = false;
                    }
                    RenderSystem.depthMask(true);
                    RenderSystem.depthFunc(GL11.GL_LEQUAL);
                }
            }
        } finally {
            // Flushes any lines still queued when the overlay pass did not run or did not flush
            // them, for example when only glow boxes were drawn and nothing is selected.
            if (flushLines && bufferSource instanceof MultiBufferSource.BufferSource bufferSourceImpl) {
                bufferSourceImpl.endBatch(RenderType.lines());
            }
            if (flushGlow) {
                // Looked up again because the source from the try block is out of scope here; a
                // null source means nothing was queued through it.
                OutlineBufferSource glowBufferSource = resolveGlowBufferSource();
                if (glowBufferSource != null) {
                    glowBufferSource.endOutlineBatch();
                }
            }
            // Depth state is reset unconditionally so that an exception thrown inside the overlay
            // pass, or anywhere else in the try, still leaves normal depth testing behind.
            RenderSystem.depthMask(true);
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.enableDepthTest();
        }

        // Matches the push at the start of render.
        poseStack.popPose();
    }

    /**
     * Pairs a part's model data with the temporary block entity it was gathered from, so
     * tessellation can later query that same entity through SinglePosRenderLevel.
     */
    private record DynamicRenderContext(ModelData modelData, BlockEntity renderBlockEntity) {
    }

    /**
     * For each bone part this draws a head box at its resolved position, a tail box one bone
     * length along its local +Y, a line between them, and a fainter line from the tail to every
     * part whose parent bone is this bone. Unselected bones are light blue (0.38, 0.90, 1.0).
     * Selecting or hovering the body turns the whole bone yellow, while hovering or selecting the
     * head or tail turns only that box yellow and enlarges it (0.10 to 0.13 and 0.08 to 0.11).
     */
    private void renderBoneOverlay(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> renderedParts,
                                   Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap, PoseStack poseStack,
                                   VertexConsumer outlineBuffer) {
        for (WorkspacePartData part : renderedParts) {
            if (!part.isBonePart()) {
                continue;
            }
            boolean selected = WorkspaceClientSelection.isSelected(blockEntity.getBlockPos(), part.getId());
            boolean hoverBody = WorkspaceClientSelection.isHoveredBone(blockEntity.getBlockPos(), part.getId(), WorkspaceClientSelection.BoneHitTarget.BODY);
            boolean hoverHead = WorkspaceClientSelection.isHoveredBone(blockEntity.getBlockPos(), part.getId(), WorkspaceClientSelection.BoneHitTarget.HEAD);
            boolean hoverTail = WorkspaceClientSelection.isHoveredBone(blockEntity.getBlockPos(), part.getId(), WorkspaceClientSelection.BoneHitTarget.TAIL);
            boolean selectedHead = WorkspaceClientSelection.isSelectedBoneTarget(blockEntity.getBlockPos(), part.getId(), WorkspaceClientSelection.BoneHitTarget.HEAD);
            boolean selectedTail = WorkspaceClientSelection.isSelectedBoneTarget(blockEntity.getBlockPos(), part.getId(), WorkspaceClientSelection.BoneHitTarget.TAIL);
            boolean selectedBody = WorkspaceClientSelection.isSelectedBoneTarget(blockEntity.getBlockPos(), part.getId(), WorkspaceClientSelection.BoneHitTarget.BODY);
            float r = selected || hoverBody || selectedBody ? 1.0F : 0.38F;
            float g = selected || hoverBody || selectedBody ? 0.95F : 0.90F;
            float b = selected || hoverBody || selectedBody ? 0.35F : 1.0F;
            float a = 0.95F;
            WorkspaceBoneRig.ResolvedPose bonePose = poseMap.get(part.getId());
            // A bone with no resolved pose is skipped entirely, including the connecting lines to
            // its children.
            if (bonePose == null) {
                continue;
            }
            double boneLength = WorkspaceBoneRig.boneLength(part);
            // The tail is the bone's local point (0, length, 0) pushed through its resolved
            // matrix. With an identity matrix and a length of 1.0 the tail lands at (0, 1, 0) in
            // workspace root space.
            Vec3 tailWorld = transformPosition(bonePose.matrix(), 0.0D, boneLength, 0.0D);
            float headR = (hoverHead || selectedHead) ? 1.0F : r;
            float headG = (hoverHead || selectedHead) ? 0.95F : g;
            float headB = (hoverHead || selectedHead) ? 0.35F : b;
            float tailR = (hoverTail || selectedTail) ? 1.0F : r;
            float tailG = (hoverTail || selectedTail) ? 0.95F : g;
            float tailB = (hoverTail || selectedTail) ? 0.35F : b;
            drawWorldHandleBox(poseStack, outlineBuffer, bonePose.position(), hoverHead || selectedHead ? 0.13F : 0.10F, headR, headG, headB, a);
            drawWorldHandleBox(poseStack, outlineBuffer, tailWorld, hoverTail || selectedTail ? 0.11F : 0.08F, tailR, tailG, tailB, a);
            drawWorldLine(poseStack, outlineBuffer, bonePose.position(), tailWorld, r, g, b, a);

            // Scans the whole list once per bone, so the cost grows with the square of the part
            // count. Children without a resolved pose get no connecting line.
            for (WorkspacePartData child : renderedParts) {
                UUID parentId = child.getParentBoneId();
                if (parentId == null || !parentId.equals(part.getId())) {
                    continue;
                }
                WorkspaceBoneRig.ResolvedPose childPose = poseMap.get(child.getId());
                if (childPose == null) {
                    continue;
                }
                drawLine(poseStack, outlineBuffer,
                        (float) tailWorld.x, (float) tailWorld.y, (float) tailWorld.z,
                        (float) childPose.position().x, (float) childPose.position().y, (float) childPose.position().z,
                        r, g, b, 0.75F);
            }
        }
    }

    /**
     * Roots are the parts whose parent bone is missing from the list, is not a bone, or is the
     * part itself. Parts caught in a parent cycle, such as two bones naming each other, all have a
     * bone parent, so none of them is a root and none is drawn.
     */
    private void renderPartHierarchy(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> parts,
                                     PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay,
                                     int fallbackPackedLight, Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap) {
        Map<UUID, List<WorkspacePartData>> children = buildHierarchyChildren(parts);
        for (WorkspacePartData part : parts) {
            if (hasRenderableBoneParent(part, parts)) {
                continue;
            }
            renderPartHierarchyRecursive(blockEntity, null, part, children, poseStack, bufferSource, packedOverlay, fallbackPackedLight, poseMap);
        }
    }

    /**
     * Children are rendered inside the parent's pushed pose, so a child's stored transform is
     * relative to its parent bone. The pose map is used here only to choose where to sample light.
     */
    private void renderPartHierarchyRecursive(WorkspaceBlockEntity blockEntity, WorkspacePartData parentPart,
                                              WorkspacePartData part, Map<UUID, List<WorkspacePartData>> children,
                                              PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay,
                                              int fallbackPackedLight, Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap) {
        poseStack.pushPose();
        // The bone-to-bone basis offset has to be applied before the part's own transform so that
        // a child bone starts at its parent's tail and then applies its own rotation from there.
        applyBoneChildBasisTransform(poseStack, parentPart, part);
        applyRenderablePartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
        renderSinglePart(blockEntity, part, poseStack, bufferSource, packedOverlay, fallbackPackedLight, poseMap);
        for (WorkspacePartData child : children.getOrDefault(part.getId(), List.of())) {
            renderPartHierarchyRecursive(blockEntity, part, child, children, poseStack, bufferSource, packedOverlay, fallbackPackedLight, poseMap);
        }
        poseStack.popPose();
    }

    /**
     * Walks the same tree as the part pass so selection boxes pick up the same nested transforms
     * as the geometry they outline.
     */
    private void renderSelectionHierarchy(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> parts,
                                          PoseStack poseStack, VertexConsumer outlineBuffer) {
        Map<UUID, List<WorkspacePartData>> children = buildHierarchyChildren(parts);
        for (WorkspacePartData part : parts) {
            if (hasRenderableBoneParent(part, parts)) {
                continue;
            }
            renderSelectionHierarchyRecursive(blockEntity, null, part, children, poseStack, outlineBuffer);
        }
    }

    /**
     * Returns true if any glow box was queued, which tells render that the lines buffer needs
     * flushing.
     */
    private boolean renderGlowHierarchy(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> parts,
                                        PoseStack poseStack, VertexConsumer outlineBuffer) {
        boolean rendered = false;
        Map<UUID, List<WorkspacePartData>> children = buildHierarchyChildren(parts);
        for (WorkspacePartData part : parts) {
            if (hasRenderableBoneParent(part, parts)) {
                continue;
            }
            rendered |= renderGlowHierarchyRecursive(blockEntity, null, part, children, poseStack, outlineBuffer);
        }
        return rendered;
    }

    private boolean renderGlowHierarchyRecursive(WorkspaceBlockEntity blockEntity, WorkspacePartData parentPart,
                                                 WorkspacePartData part, Map<UUID, List<WorkspacePartData>> children,
                                                 PoseStack poseStack, VertexConsumer outlineBuffer) {
        boolean rendered = false;
        poseStack.pushPose();
        applyBoneChildBasisTransform(poseStack, parentPart, part);
        applyRenderablePartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
        // The "glow" mode is left to the vanilla outline pass, and bones and air have no cube to
        // outline.
        if (part.isVisible() && part.isGlowing() && !"glow".equals(part.getGlowMode()) && !part.isBonePart() && !part.getBlockState().isAir()) {
            // Glow colour is 0xRRGGBB: 0xFF8000 gives r = 1.0, g = 128 / 255 ≈ 0.50, b = 0.0.
            int glowColor = part.getGlowColor();
            float r = ((glowColor >> 16) & 0xFF) / 255.0F;
            float g = ((glowColor >> 8) & 0xFF) / 255.0F;
            float b = (glowColor & 0xFF) / 255.0F;
            // A half-width of 0.515 around the cube center spans -0.015 to 1.015, just outside the
            // unit block so the box is not hidden inside the part's faces.
            drawHandleBox(poseStack, outlineBuffer, 0.5F, 0.5F, 0.5F, 0.515F, r, g, b, 1.0F);
            rendered = true;
        }
        for (WorkspacePartData child : children.getOrDefault(part.getId(), List.of())) {
            rendered |= renderGlowHierarchyRecursive(blockEntity, part, child, children, poseStack, outlineBuffer);
        }
        poseStack.popPose();
        return rendered;
    }

    /**
     * Returns false without walking the tree when no outline buffer source exists, so render then
     * has no glow batch to end.
     */
    private boolean renderVanillaGlowHierarchy(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> parts,
                                               PoseStack poseStack, @Nullable OutlineBufferSource outlineBufferSource,
                                               int packedOverlay, int fallbackPackedLight,
                                               Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap) {
        if (outlineBufferSource == null) {
            return false;
        }
        boolean rendered = false;
        Map<UUID, List<WorkspacePartData>> children = buildHierarchyChildren(parts);
        for (WorkspacePartData part : parts) {
            if (hasRenderableBoneParent(part, parts)) {
                continue;
            }
            rendered |= renderVanillaGlowHierarchyRecursive(blockEntity, null, part, children, poseStack, outlineBufferSource, packedOverlay, fallbackPackedLight, poseMap);
        }
        return rendered;
    }

    private boolean renderVanillaGlowHierarchyRecursive(WorkspaceBlockEntity blockEntity, WorkspacePartData parentPart,
                                                        WorkspacePartData part, Map<UUID, List<WorkspacePartData>> children,
                                                        PoseStack poseStack, OutlineBufferSource outlineBufferSource,
                                                        int packedOverlay, int fallbackPackedLight,
                                                        Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap) {
        boolean rendered = false;
        poseStack.pushPose();
        applyBoneChildBasisTransform(poseStack, parentPart, part);
        applyRenderablePartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
        // Air is not filtered here: renderSingleVanillaGlowPart checks for air after handling
        // text, image and item parts.
        if (part.isVisible() && part.isGlowing() && "glow".equals(part.getGlowMode()) && !part.isBonePart()) {
            rendered = renderSingleVanillaGlowPart(blockEntity, part, poseStack, outlineBufferSource, packedOverlay, fallbackPackedLight, poseMap);
        }
        for (WorkspacePartData child : children.getOrDefault(part.getId(), List.of())) {
            rendered |= renderVanillaGlowHierarchyRecursive(blockEntity, part, child, children, poseStack, outlineBufferSource, packedOverlay, fallbackPackedLight, poseMap);
        }
        poseStack.popPose();
        return rendered;
    }

    private boolean renderSingleVanillaGlowPart(WorkspaceBlockEntity blockEntity, WorkspacePartData part,
                                                PoseStack poseStack, OutlineBufferSource outlineBufferSource,
                                                int packedOverlay, int fallbackPackedLight,
                                                Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap) {
        int glowColor = part.getGlowColor();
        // The outline colour is set before the type checks, so the current colour stays set even
        // for text parts, which return false here without drawing anything.
        outlineBufferSource.setColor((glowColor >> 16) & 0xFF, (glowColor >> 8) & 0xFF, glowColor & 0xFF, 255);

        if (part.isTextDisplayPart()) {
            return false;
        }
        if (part.isImageDisplayPart()) {
            return renderSingleImageGlowPart(blockEntity, part, poseStack, outlineBufferSource, fallbackPackedLight);
        }
        if (part.isItemDisplayPart()) {
            return renderSingleItemGlowPart(blockEntity, part, poseStack, outlineBufferSource, fallbackPackedLight);
        }
        if (part.getBlockState().isAir()) {
            return false;
        }

        // Shares the cached or freshly built context with the normal part pass, so the glow
        // silhouette uses the same model data as the visible block.
        DynamicRenderContext renderContext = resolveDynamicRenderContext(blockEntity, part);
        ModelData modelData = sanitizeModelDataForBrightnessFallback(part, renderContext.modelData());
        // Tessellation against the level is tried first; renderSingleBlock with sampled light is
        // the fallback when that fails or yields no render types.
        if (renderPartWithOutlineTessellation(blockEntity, part, poseStack, outlineBufferSource, packedOverlay, modelData, renderContext.renderBlockEntity())) {
            return true;
        }

        int sampledLight = samplePartLight(blockEntity, poseMap.getOrDefault(part.getId(), new WorkspaceBoneRig.ResolvedPose(part.getPosition(), part.getRotation(), part.getScale(), new Matrix4f())).position(), fallbackPackedLight);
        blockRenderDispatcher.renderSingleBlock(part.getBlockState(), poseStack, outlineBufferSource, applyPartBrightness(sampledLight, part.getBrightness()), packedOverlay, modelData, null);
        return true;
    }

    /**
     * Mirrors renderPartWithWorldTessellation, but every render type the model asks for is sent to
     * one outline buffer on the block atlas, producing a single-colour silhouette. Any exception
     * is treated as "nothing drawn" and returns false so the caller falls back.
     */
    private boolean renderPartWithOutlineTessellation(WorkspaceBlockEntity workspace, WorkspacePartData part,
                                                      PoseStack poseStack, OutlineBufferSource outlineBufferSource,
                                                      int packedOverlay, ModelData modelData, @Nullable BlockEntity renderBlockEntity) {
        Level level = workspace.getLevel();
        if (level == null) {
            return false;
        }
        try {
            BlockPos samplePos = workspace.getBlockPos();
            BakedModel model = blockRenderDispatcher.getBlockModel(part.getBlockState());
            BlockEntity temp = prepareCachedRenderBlockEntity(renderBlockEntity, workspace.getLevel());
            // The single-position wrapper is used only when its debug setting is on and a
            // temporary block entity exists; otherwise the real level answers the model's queries.
            BlockAndTintGetter modelQueryLevel = WorkspaceRenderDebugSettings.isUseSinglePosQueryLevel() && temp != null
                    ? new SinglePosRenderLevel(level, samplePos, part.getBlockState(), part.getBlockState().getFluidState(), temp, modelData, part.getBrightness())
                    : level;
            // The seed depends on the workspace position, so random model variants stay stable
            // between frames. Reseeding before each render type gives every layer the same random
            // sequence.
            long seed = part.getBlockState().getSeed(samplePos);
            RandomSource random = RandomSource.create(seed);
            // Ignores the requested render type and always returns the block-atlas outline buffer.
            MultiBufferSource outlineOnlySource = renderType -> outlineBufferSource.getBuffer(RenderType.outline(TextureAtlas.LOCATION_BLOCKS));
            // A value of -1 means "no override". Any packed light from applyPartBrightness is
            // non-negative, because both nibbles are at most 15.
            int overridePackedLight = part.getBrightness() > 0
                    ? applyPartBrightness(LevelRenderer.getLightColor(level, samplePos), part.getBrightness())
                    : -1;
            boolean renderedAny = false;
            for (RenderType renderType : model.getRenderTypes(part.getBlockState(), random, modelData)) {
                random.setSeed(seed);
                VertexConsumer consumer = outlineOnlySource.getBuffer(renderType);
                if (overridePackedLight >= 0) {
                    consumer = new LightOverrideVertexConsumer(consumer, overridePackedLight);
                }
                // The false argument disables face culling against neighbouring blocks, so a part
                // is drawn whole even when the workspace is surrounded.
                blockRenderDispatcher.getModelRenderer().tesselateBlock(modelQueryLevel, model, part.getBlockState(), samplePos, poseStack, consumer, false, random, seed, packedOverlay, modelData, renderType);
                renderedAny = true;
            }
            return renderedAny;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Draws an image part's silhouette into the outline buffer; returns false while the URL has no
     * texture yet.
     */
    private boolean renderSingleImageGlowPart(WorkspaceBlockEntity blockEntity, WorkspacePartData part,
                                              PoseStack poseStack, OutlineBufferSource outlineBufferSource,
                                              int fallbackPackedLight) {
        CompoundTag imageTag = part.getImageDisplayTag();
        String url = imageTag.getString("Url");
        WorkspaceImageTextureCache.ImageTextureState state = WorkspaceImageTextureCache.request(url);
        ResourceLocation texture = state.texture();
        if (texture == null) {
            return false;
        }

        // Tag sizes are at least 1 pixel. Once the texture has loaded, a size missing from the tag
        // falls back to the texture's own pixel size.
        int width = Math.max(1, imageTag.getInt("Width"));
        int height = Math.max(1, imageTag.getInt("Height"));
        if (state.ready()) {
            if (!imageTag.contains("Width", Tag.TAG_ANY_NUMERIC)) {
                width = Math.max(1, state.width());
            }
            if (!imageTag.contains("Height", Tag.TAG_ANY_NUMERIC)) {
                height = Math.max(1, state.height());
            }
        }

        int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
        int packedLight = applyPartBrightness(sampledLight, part.getBrightness());
        // Sixteen pixels per block, clamped to at least 0.05. A 32 × 16 image becomes a 2.0 × 1.0
        // block plane.
        float planeWidth = Math.max(0.05F, width / 16.0F);
        float planeHeight = Math.max(0.05F, height / 16.0F);
        poseStack.pushPose();
        // Moves to the cube center, nudged 0.001 forward to avoid z-fighting, then scales. The
        // final shift by -0.5 centers the 0..1 quad, so a 2.0-wide plane spans x = -0.5 to 1.5.
        poseStack.translate(0.5D, 0.5D, 0.501D);
        poseStack.scale(planeWidth, planeHeight, 1.0F);
        poseStack.translate(-0.5D, -0.5D, 0.0D);
        VertexConsumer consumer = outlineBufferSource.getBuffer(RenderType.outline(texture));
        drawImageQuad(poseStack, consumer, packedLight, 255);
        poseStack.popPose();
        return true;
    }

    /**
     * Draws an item part's silhouette through the item renderer into the outline buffer; returns
     * false for an empty stack or a missing item renderer.
     */
    private boolean renderSingleItemGlowPart(WorkspaceBlockEntity blockEntity, WorkspacePartData part,
                                             PoseStack poseStack, OutlineBufferSource outlineBufferSource,
                                             int fallbackPackedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getItemRenderer() == null) {
            return false;
        }
        ItemStack displayStack = part.getItemDisplayStack();
        if (displayStack.isEmpty()) {
            return false;
        }
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.5D, 0.5D);
        int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
        int partLight = applyPartBrightness(sampledLight, part.getBrightness());
        // The part id's hash is the random seed, so models with random variants keep the same look
        // for a given part across frames.
        minecraft.getItemRenderer().renderStatic(displayStack, ItemDisplayContext.FIXED, partLight, OverlayTexture.NO_OVERLAY,
                poseStack, outlineBufferSource, blockEntity.getLevel(), part.getId().hashCode());
        poseStack.popPose();
        return true;
    }

    /**
     * Returns the client's shared entity outline buffer source, or null when the client or its
     * render buffers are unavailable.
     */
    private OutlineBufferSource resolveGlowBufferSource() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null || minecraft.renderBuffers() == null ? null : minecraft.renderBuffers().outlineBufferSource();
    }

    /**
     * A copy-focused part is outlined in orange (0.98, 0.76, 0.25) and wins over plain selection,
     * which is pale blue (0.86, 0.92, 1.0) at alpha 0.92. Bones get a small cube of half-width
     * 0.12 at their origin; other parts get a half-width 0.502 box hugging the unit block.
     */
    private void renderSelectionHierarchyRecursive(WorkspaceBlockEntity blockEntity, WorkspacePartData parentPart,
                                                   WorkspacePartData part, Map<UUID, List<WorkspacePartData>> children,
                                                   PoseStack poseStack, VertexConsumer outlineBuffer) {
        poseStack.pushPose();
        applyBoneChildBasisTransform(poseStack, parentPart, part);
        applyRenderablePartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
        if (part.isVisible()) {
            boolean copyFocused = WorkspaceClientSelection.isCopyFocused(blockEntity.getBlockPos(), part.getId());
            boolean selected = WorkspaceClientSelection.isSelected(blockEntity.getBlockPos(), part.getId());
            if (copyFocused || selected) {
                float r = copyFocused ? 0.98F : 0.86F;
                float g = copyFocused ? 0.76F : 0.92F;
                float b = copyFocused ? 0.25F : 1.0F;
                float a = copyFocused ? 1.0F : 0.92F;
                if (part.isBonePart()) {
                    drawHandleBox(poseStack, outlineBuffer, 0.0F, 0.0F, 0.0F, 0.12F, r, g, b, a);
                } else {
                    drawHandleBox(poseStack, outlineBuffer, 0.5F, 0.5F, 0.5F, 0.502F, r, g, b, a);
                }
            }
        }
        for (WorkspacePartData child : children.getOrDefault(part.getId(), List.of())) {
            renderSelectionHierarchyRecursive(blockEntity, part, child, children, poseStack, outlineBuffer);
        }
        poseStack.popPose();
    }

    /**
     * Only bone-to-bone links get the offset. A child bone under a parent of length 0.75 starts at
     * (0, 0.75, 0) in the parent's frame, while non-bone children stay at the parent bone's
     * origin.
     */
    private static void applyBoneChildBasisTransform(PoseStack poseStack, @Nullable WorkspacePartData parentPart, @Nullable WorkspacePartData childPart) {
        if (parentPart == null || childPart == null) {
            return;
        }
        if (parentPart.isBonePart() && childPart.isBonePart()) {
            poseStack.translate(0.0D, WorkspaceBoneRig.boneLength(parentPart), 0.0D);
        }
    }

    /**
     * Sends each part to its own drawing path. Block parts for which shouldRenderDynamically is
     * false are not drawn by this method at all.
     */
    private void renderSinglePart(WorkspaceBlockEntity blockEntity, WorkspacePartData part, PoseStack poseStack,
                                  MultiBufferSource bufferSource, int packedOverlay, int fallbackPackedLight,
                                  Map<UUID, WorkspaceBoneRig.ResolvedPose> poseMap) {
        if (!part.isVisible() || part.isBonePart()) {
            return;
        }
        if (part.isTextDisplayPart()) {
            renderSingleTextPart(blockEntity, part, poseStack, bufferSource, fallbackPackedLight);
            return;
        }
        if (part.isImageDisplayPart()) {
            renderSingleImagePart(blockEntity, part, poseStack, bufferSource, fallbackPackedLight);
            return;
        }
        if (part.isItemDisplayPart()) {
            renderSingleItemPart(blockEntity, part, poseStack, bufferSource, fallbackPackedLight);
            return;
        }
        if (part.getBlockState().isAir() || !shouldRenderDynamically(part)) {
            return;
        }

        DynamicRenderContext renderContext = resolveDynamicRenderContext(blockEntity, part);
        ModelData worldModelData = renderContext.modelData() == null ? ModelData.EMPTY : renderContext.modelData();
        ModelData fallbackModelData = sanitizeModelDataForBrightnessFallback(part, worldModelData);
        // Light is sampled at the bone-resolved position, so a part carried by a rotated bone is
        // lit by the block it actually sits in.
        int sampledLight = samplePartLight(blockEntity, poseMap.getOrDefault(part.getId(), new WorkspaceBoneRig.ResolvedPose(part.getPosition(), part.getRotation(), part.getScale(), new Matrix4f())).position(), fallbackPackedLight);
        boolean unsafeBrightnessFallbackPart = isUnsafeBrightnessFallbackPart(part);
        // An unsafe part keeps its sampled light in this path; its brightness is applied instead
        // by the light override inside world tessellation.
        int partLight = unsafeBrightnessFallbackPart ? sampledLight : applyPartBrightness(sampledLight, part.getBrightness());
        // World tessellation is tried only for parts without brightness or unsafe ones. A safe
        // part with brightness 10 goes straight to renderSingleBlock with its block light raised
        // to 10 and the sanitized model data.
        boolean renderedWithWorldLighting = (part.getBrightness() <= 0 || unsafeBrightnessFallbackPart) && renderPartWithWorldTessellation(blockEntity, part, poseStack, bufferSource, packedOverlay, worldModelData, renderContext.renderBlockEntity());
        if (!renderedWithWorldLighting) {
            blockRenderDispatcher.renderSingleBlock(part.getBlockState(), poseStack, bufferSource, partLight, packedOverlay, fallbackModelData, null);
        }
    }

    /**
     * Every part id gets an entry, possibly empty, so lookups never return null. A part is
     * attached only when its parent exists in the list, is a bone and is not the part itself. With
     * duplicate ids, the later part replaces the earlier in the id lookup. Insertion order keeps
     * siblings in list order.
     */
    private static Map<UUID, List<WorkspacePartData>> buildHierarchyChildren(List<WorkspacePartData> parts) {
        Map<UUID, WorkspacePartData> partsById = new LinkedHashMap<>();
        Map<UUID, List<WorkspacePartData>> children = new LinkedHashMap<>();
        for (WorkspacePartData part : parts) {
            if (part == null) {
                continue;
            }
            partsById.put(part.getId(), part);
            children.putIfAbsent(part.getId(), new ArrayList<>());
        }
        for (WorkspacePartData part : parts) {
            if (part == null || part.getParentBoneId() == null) {
                continue;
            }
            WorkspacePartData parent = partsById.get(part.getParentBoneId());
            if (parent == null || !parent.isBonePart() || parent.getId().equals(part.getId())) {
                continue;
            }
            children.computeIfAbsent(parent.getId(), ignored -> new ArrayList<>()).add(part);
        }
        return children;
    }

    /**
     * Linear scan that agrees with buildHierarchyChildren: true only when a different part with
     * the parent id is in the list and is a bone.
     */
    private static boolean hasRenderableBoneParent(WorkspacePartData part, List<WorkspacePartData> parts) {
        UUID parentId = part == null ? null : part.getParentBoneId();
        if (parentId == null) {
            return false;
        }
        for (WorkspacePartData candidate : parts) {
            if (candidate != null && candidate.getId().equals(parentId) && candidate.isBonePart() && !candidate.getId().equals(part.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the source list itself when it is empty or when neither an animation preview slot
     * nor a runtime slot is active. Otherwise builds a new list in the same order, holding copies
     * for animated parts and originals for the rest.
     */
    private List<WorkspacePartData> createAnimatedRenderParts(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> source, float partialTick) {
        if (source.isEmpty()) {
            return source;
        }
        boolean preview = WorkspaceClientSelection.hasAnimationPreview(blockEntity.getBlockPos())
                && WorkspaceClientSelection.getAnimationPreviewSlot(blockEntity.getBlockPos()) >= 0;
        if (!preview && blockEntity.getRenderableAnimationSlot() < 0) {
            return source;
        }
        List<WorkspacePartData> animated = new ArrayList<>(source.size());
        for (WorkspacePartData part : source) {
            animated.add(copyAnimatedPart(blockEntity, part, partialTick));
        }
        return animated;
    }

    /**
     * A preview slot takes precedence over the runtime slot. Preview time comes from the selection
     * state; runtime time is interpolated with partialTick. A part with neither a track nor an
     * animated pose is returned as is, not copied.
     */
    private WorkspacePartData copyAnimatedPart(WorkspaceBlockEntity blockEntity, WorkspacePartData part, float partialTick) {
        int previewSlot = WorkspaceClientSelection.getAnimationPreviewSlot(blockEntity.getBlockPos());
        if (WorkspaceClientSelection.hasAnimationPreview(blockEntity.getBlockPos()) && previewSlot >= 0) {
            WorkspaceAnimationData.AnimatedPose pose = WorkspaceAnimationData.evaluatePose(part, previewSlot,
                    WorkspaceClientSelection.getAnimationPreviewTime(blockEntity.getBlockPos()));
            boolean hasTrack = WorkspaceAnimationData.hasTrack(part.getBlockEntityData(), previewSlot);
            return hasTrack || pose.animated() ? copyWithPose(part, pose, hasTrack) : part;
        }
        int runtimeSlot = blockEntity.getRenderableAnimationSlot();
        if (runtimeSlot < 0) {
            return part;
        }
        WorkspaceAnimationData.AnimatedPose pose = WorkspaceAnimationData.evaluatePose(part, runtimeSlot, blockEntity.getActiveAnimationTime(partialTick));
        boolean hasTrack = WorkspaceAnimationData.hasTrack(part.getBlockEntityData(), runtimeSlot);
        return hasTrack || pose.animated() ? copyWithPose(part, pose, hasTrack) : part;
    }

    private WorkspacePartData copyWithPose(WorkspacePartData part, WorkspaceAnimationData.AnimatedPose pose, boolean forceDynamic) {
        // The tag round trip yields an independent copy, so writing the pose never alters the
        // stored part.
        WorkspacePartData copy = WorkspacePartData.fromTag(part.toTag());
        copy.setPosition(pose.position());
        copy.setRotation(pose.rotation());
        copy.setScale(pose.scale());
        copy.setVisible(pose.visible());
        copy.setBrightness(pose.brightness());
        // Flagged copies skip the static cache and always render dynamically, so a cached context
        // from an unanimated frame is not reused. Bones and particle emitters are left unflagged.
        if ((forceDynamic || pose.animated()) && !copy.isBonePart() && !copy.isParticleEmitterPart()) {
            CompoundTag dynamicData = copy.getBlockEntityData().copy();
            dynamicData.putBoolean(KEY_FORCE_DYNAMIC_RENDER, true);
            copy.setBlockEntityData(dynamicData);
        }
        return copy;
    }

    /**
     * Flat variant of the block part pass: each part gets only its own transform, with no bone
     * nesting, and light is sampled at its stored position rather than a resolved pose.
     */
    private void renderDynamicBlockParts(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> renderedParts,
                                         PoseStack poseStack, MultiBufferSource bufferSource, int packedOverlay,
                                         int fallbackPackedLight) {
        for (WorkspacePartData part : renderedParts) {
            if (!part.isVisible() || part.isTextDisplayPart() || part.isImageDisplayPart() || part.isItemDisplayPart()
                    || part.getBlockState().isAir() || !shouldRenderDynamically(part)) {
                continue;
            }
            poseStack.pushPose();
            applyRenderablePartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());

            DynamicRenderContext renderContext = resolveDynamicRenderContext(blockEntity, part);
            ModelData worldModelData = renderContext.modelData() == null ? ModelData.EMPTY : renderContext.modelData();
            ModelData fallbackModelData = sanitizeModelDataForBrightnessFallback(part, worldModelData);
            int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
            boolean unsafeBrightnessFallbackPart = isUnsafeBrightnessFallbackPart(part);
            int partLight = unsafeBrightnessFallbackPart ? sampledLight : applyPartBrightness(sampledLight, part.getBrightness());
            boolean renderedWithWorldLighting = (part.getBrightness() <= 0 || unsafeBrightnessFallbackPart) && renderPartWithWorldTessellation(
                    blockEntity, part, poseStack, bufferSource, packedOverlay, worldModelData, renderContext.renderBlockEntity());
            if (!renderedWithWorldLighting) {
                blockRenderDispatcher.renderSingleBlock(part.getBlockState(), poseStack, bufferSource, partLight, packedOverlay,
                        fallbackModelData, null);
            }
            poseStack.popPose();
        }
    }

    /**
     * Tessellates the part's model against the level (or the single-position wrapper) into the
     * buffers for each render type, lit as if at the workspace position. Returns false on a
     * missing level, an empty render type set or any exception, which makes the caller fall back
     * to renderSingleBlock.
     */
    private boolean renderPartWithWorldTessellation(WorkspaceBlockEntity workspace, WorkspacePartData part,
                                                        PoseStack poseStack, MultiBufferSource bufferSource,
                                                        int packedOverlay, ModelData modelData,
                                                        @Nullable BlockEntity renderBlockEntity) {
        Level level = workspace.getLevel();
        if (level == null) {
            return false;
        }
        try {
            BlockPos samplePos = workspace.getBlockPos();
            BakedModel model = blockRenderDispatcher.getBlockModel(part.getBlockState());
            BlockEntity temp = prepareCachedRenderBlockEntity(renderBlockEntity, workspace.getLevel());
            BlockAndTintGetter modelQueryLevel = WorkspaceRenderDebugSettings.isUseSinglePosQueryLevel() && temp != null
                    ? new SinglePosRenderLevel(level, samplePos, part.getBlockState(), part.getBlockState().getFluidState(), temp, modelData, part.getBrightness())
                    : level;
            long seed = part.getBlockState().getSeed(samplePos);
            RandomSource random = RandomSource.create(seed);
            int overridePackedLight = part.getBrightness() > 0
                    ? applyPartBrightness(LevelRenderer.getLightColor(level, samplePos), part.getBrightness())
                    : -1;
            boolean renderedAny = false;
            for (RenderType renderType : model.getRenderTypes(part.getBlockState(), random, modelData)) {
                random.setSeed(seed);
                VertexConsumer consumer = bufferSource.getBuffer(renderType);
                if (overridePackedLight >= 0) {
                    consumer = new LightOverrideVertexConsumer(consumer, overridePackedLight);
                }
                blockRenderDispatcher.getModelRenderer().tesselateBlock(modelQueryLevel, model, part.getBlockState(), samplePos, poseStack, consumer, false, random, seed, packedOverlay, modelData, renderType);
                renderedAny = true;
            }
            return renderedAny;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Flat image pass that applies each part's own transform itself. Opacity is clamped to 0..255
     * and used as vertex alpha under a translucent entity render type.
     */
    private void renderImageParts(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> renderedParts,
                                  PoseStack poseStack, MultiBufferSource bufferSource, int fallbackPackedLight) {
        for (WorkspacePartData part : renderedParts) {
            if (!part.isVisible() || !part.isImageDisplayPart()) {
                continue;
            }
            CompoundTag imageTag = part.getImageDisplayTag();
            String url = imageTag.getString("Url");
            WorkspaceImageTextureCache.ImageTextureState state = WorkspaceImageTextureCache.request(url);
            ResourceLocation texture = state.texture();
            if (texture == null) {
                continue;
            }
            int opacity = Mth.clamp(imageTag.getInt("Opacity"), 0, 255);
            int width = Math.max(1, imageTag.getInt("Width"));
            int height = Math.max(1, imageTag.getInt("Height"));
            if (state.ready()) {
                if (!imageTag.contains("Width", Tag.TAG_ANY_NUMERIC)) {
                    width = Math.max(1, state.width());
                }
                if (!imageTag.contains("Height", Tag.TAG_ANY_NUMERIC)) {
                    height = Math.max(1, state.height());
                }
            }

            int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
            int packedLight = applyPartBrightness(sampledLight, part.getBrightness());
            float planeWidth = Math.max(0.05F, width / 16.0F);
            float planeHeight = Math.max(0.05F, height / 16.0F);
            poseStack.pushPose();
            WorkspacePartTransforms.applyPartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
            poseStack.translate(0.5D, 0.5D, 0.501D);
            poseStack.scale(planeWidth, planeHeight, 1.0F);
            poseStack.translate(-0.5D, -0.5D, 0.0D);
            VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
            drawImageQuad(poseStack, consumer, packedLight, opacity);
            poseStack.popPose();
        }
    }

    /**
     * Same plane sizing as renderSingleImageGlowPart, but drawn translucently with the tag's
     * clamped opacity. The part transform is expected to be on the stack already.
     */
    private void renderSingleImagePart(WorkspaceBlockEntity blockEntity, WorkspacePartData part,
                                       PoseStack poseStack, MultiBufferSource bufferSource,
                                       int fallbackPackedLight) {
        CompoundTag imageTag = part.getImageDisplayTag();
        String url = imageTag.getString("Url");
        WorkspaceImageTextureCache.ImageTextureState state = WorkspaceImageTextureCache.request(url);
        ResourceLocation texture = state.texture();
        if (texture == null) {
            return;
        }
        int opacity = Mth.clamp(imageTag.getInt("Opacity"), 0, 255);
        int width = Math.max(1, imageTag.getInt("Width"));
        int height = Math.max(1, imageTag.getInt("Height"));
        if (state.ready()) {
            if (!imageTag.contains("Width", Tag.TAG_ANY_NUMERIC)) {
                width = Math.max(1, state.width());
            }
            if (!imageTag.contains("Height", Tag.TAG_ANY_NUMERIC)) {
                height = Math.max(1, state.height());
            }
        }

        int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
        int packedLight = applyPartBrightness(sampledLight, part.getBrightness());
        float planeWidth = Math.max(0.05F, width / 16.0F);
        float planeHeight = Math.max(0.05F, height / 16.0F);
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.5D, 0.501D);
        poseStack.scale(planeWidth, planeHeight, 1.0F);
        poseStack.translate(-0.5D, -0.5D, 0.0D);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
        drawImageQuad(poseStack, consumer, packedLight, opacity);
        poseStack.popPose();
    }

    /**
     * Unit quad in the z = 0 plane facing +Z, wound counter-clockwise. The v coordinate is flipped
     * so that texture row 0 appears at y = 1, the top of the quad.
     */
    private static void drawImageQuad(PoseStack poseStack, VertexConsumer consumer, int packedLight, int alpha) {
        PoseStack.Pose pose = poseStack.last();
        addImageVertex(consumer, pose, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
        addImageVertex(consumer, pose, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
        addImageVertex(consumer, pose, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
        addImageVertex(consumer, pose, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, packedLight, alpha, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Vertices are white with the given alpha. Overlay and light are split into low and high
     * 16-bit halves: packed light 0x00F000F0 becomes uv2 (0xF0, 0xF0).
     */
    private static void addImageVertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v,
                                       int packedLight, int alpha, float nx, float ny, float nz) {
        consumer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, alpha)
                .setUv(u, v)
                .setUv1(OverlayTexture.NO_OVERLAY & 0xFFFF, (OverlayTexture.NO_OVERLAY >> 16) & 0xFFFF)
                .setUv2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Flat item pass that applies each part's own transform itself; stops early when the client or
     * its item renderer is missing.
     */
    private void renderItemParts(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> renderedParts,
                                 PoseStack poseStack, MultiBufferSource bufferSource, int fallbackPackedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getItemRenderer() == null) {
            return;
        }
        for (WorkspacePartData part : renderedParts) {
            if (!part.isVisible() || !part.isItemDisplayPart()) {
                continue;
            }
            ItemStack displayStack = part.getItemDisplayStack();
            if (displayStack.isEmpty()) {
                continue;
            }
            poseStack.pushPose();
            WorkspacePartTransforms.applyPartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
            poseStack.translate(0.5D, 0.5D, 0.5D);
            int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
            int partLight = applyPartBrightness(sampledLight, part.getBrightness());
            minecraft.getItemRenderer().renderStatic(displayStack, ItemDisplayContext.FIXED, partLight, OverlayTexture.NO_OVERLAY,
                    poseStack, bufferSource, blockEntity.getLevel(), part.getId().hashCode());
            poseStack.popPose();
        }
    }

    /**
     * Moves to the center of the part's unit cube before drawing the stack in the fixed display
     * context with the part's brightened light.
     */
    private void renderSingleItemPart(WorkspaceBlockEntity blockEntity, WorkspacePartData part,
                                      PoseStack poseStack, MultiBufferSource bufferSource,
                                      int fallbackPackedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getItemRenderer() == null) {
            return;
        }
        ItemStack displayStack = part.getItemDisplayStack();
        if (displayStack.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.5D, 0.5D);
        int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
        int partLight = applyPartBrightness(sampledLight, part.getBrightness());
        minecraft.getItemRenderer().renderStatic(displayStack, ItemDisplayContext.FIXED, partLight, OverlayTexture.NO_OVERLAY,
                poseStack, bufferSource, blockEntity.getLevel(), part.getId().hashCode());
        poseStack.popPose();
    }

    /**
     * Checked in order: billboards, parts flagged by animation, and parts with brightness above 0
     * always qualify. Then, in the YUUSHA_STYLE copycat mode, nothing else does; otherwise only
     * copycat parts do. For example, a copycat part with brightness 0 is dynamic unless that mode
     * is selected.
     */
    private boolean shouldRenderDynamically(WorkspacePartData part) {
        if (part.isBillboard()) {
            return true;
        }
        if (isForceDynamicRenderPart(part)) {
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

    /**
     * Reads the flag written by copyWithPose; a missing key reads as false.
     */
    private static boolean isForceDynamicRenderPart(WorkspacePartData part) {
        return part != null && part.getBlockEntityData() != null && part.getBlockEntityData().getBoolean(KEY_FORCE_DYNAMIC_RENDER);
    }

    /**
     * A non-billboard bone gets only translation and rotation, so its scale never distorts its
     * children. Other non-billboard parts use the shared part transform. Billboards without an
     * entity render dispatcher fall back to the shared transform, since there is no camera
     * orientation to face.
     */
    private void applyRenderablePartTransform(PoseStack poseStack, WorkspacePartData part, boolean yuushyaScaleMode) {
        if (!part.isBillboard()) {
            if (part.isBonePart()) {
                poseStack.translate(part.getPosition().x, part.getPosition().y, part.getPosition().z);
                WorkspacePartTransforms.applyEulerRotation(poseStack, part.getRotation());
                return;
            }
            WorkspacePartTransforms.applyPartTransform(poseStack, part, yuushyaScaleMode);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getEntityRenderDispatcher() == null) {
            WorkspacePartTransforms.applyPartTransform(poseStack, part, yuushyaScaleMode);
            return;
        }
        if (yuushyaScaleMode) {
            Vec3 scale = part.getScale();
            Vec3 position = part.getPosition();
            // The first pair of translations leaves the origin where it was. The scale is then
            // applied about the cube center, and the position is divided by the scale so that it
            // moves the part by exactly the stored amount: position x 2 at scale x 4 becomes 0.5
            // in scaled space, which is 2 world units.
            poseStack.translate(-0.5D, -0.5D, -0.5D);
            poseStack.translate(0.5D, 0.5D, 0.5D);
            poseStack.scale((float) scale.x, (float) scale.y, (float) scale.z);
            poseStack.translate(-0.5D, -0.5D, -0.5D);
            poseStack.translate(safeScaleDivide(position.x, scale.x), safeScaleDivide(position.y, scale.y), safeScaleDivide(position.z, scale.z));
            poseStack.translate(0.5D, 0.5D, 0.5D);
            applyBillboardRotation(poseStack, part);
            poseStack.translate(-0.5D, -0.5D, -0.5D);
            return;
        }
        // Without Yuushya scale mode the order is translate, face the camera, scale, then shift by
        // -0.5, so the scaled unit cube is centered on the part's position.
        poseStack.translate(part.getPosition().x, part.getPosition().y, part.getPosition().z);
        applyBillboardRotation(poseStack, part);
        poseStack.scale((float) part.getScale().x, (float) part.getScale().y, (float) part.getScale().z);
        poseStack.translate(-0.5D, -0.5D, -0.5D);
    }

    /**
     * A null or "all" axis, an unknown axis or a missing camera uses the full camera orientation.
     * The "x" axis tilts by the camera's pitch, while "y" and "z" turn by 180 minus the camera
     * yaw: a camera yaw of 90 gives a 90-degree turn.
     */
    private void applyBillboardRotation(PoseStack poseStack, WorkspacePartData part) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.getEntityRenderDispatcher() == null) {
            return;
        }
        String axis = part == null ? "all" : part.getBillboardAxis();
        if (axis == null || "all".equalsIgnoreCase(axis)) {
            poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
            return;
        }
        if (minecraft.gameRenderer == null || minecraft.gameRenderer.getMainCamera() == null) {
            poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
            return;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        float yaw = 180.0F - camera.getYRot();
        float pitch = -camera.getXRot();
        switch (axis.toLowerCase(Locale.ROOT)) {
            case "x" -> poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
            case "y" -> poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            case "z" -> poseStack.mulPose(Axis.ZP.rotationDegrees(yaw));
            default -> poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        }
    }

    /**
     * Returns 0 instead of dividing by a non-finite value or a scale closer to zero than 1e-9. For
     * example, 1.0 over 0.0 yields 0.0, so the translation is dropped rather than becoming
     * infinite.
     */
    private static double safeScaleDivide(double value, double scaleAxis) {
        if (!Double.isFinite(value) || !Double.isFinite(scaleAxis) || Math.abs(scaleAxis) < 1.0E-9D) {
            return 0.0D;
        }
        return value / scaleAxis;
    }

    /**
     * A null part or a null block state counts as not copycat; otherwise the bridge decides from
     * the state and the stored block entity data.
     */
    private static boolean isCopycatPart(WorkspacePartData part) {
        return part != null && part.getBlockState() != null
                && CopycatsModelDataBridge.isCopycatPart(part.getBlockState(), part.getBlockEntityData());
    }

    /**
     * Flat text pass that applies each part's own transform before drawing. Lines are wrapped at
     * LineWidth pixels (at least 1), and text is white with TextOpacity as alpha.
     * DefaultBackground forces background colour 0.
     */
    private void renderTextParts(WorkspaceBlockEntity blockEntity, List<WorkspacePartData> renderedParts,
                                 PoseStack poseStack, MultiBufferSource bufferSource, int fallbackPackedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.font == null) {
            return;
        }
        Font font = minecraft.font;
        for (WorkspacePartData part : renderedParts) {
            if (!part.isVisible() || !part.isTextDisplayPart()) {
                continue;
            }
            CompoundTag textTag = part.getTextDisplayTag();
            Component textComponent = parseTextComponent(textTag.getString("Text"));
            if (textComponent == null) {
                continue;
            }
            int lineWidth = Math.max(1, textTag.getInt("LineWidth"));
            int textOpacity = Mth.clamp(textTag.getInt("TextOpacity"), 0, 255);
            // Opacity becomes the top byte of an ARGB colour: 128 gives 0x80FFFFFF.
            int textColor = (textOpacity << 24) | 0xFFFFFF;
            int background = textTag.getBoolean("DefaultBackground") ? 0 : textTag.getInt("Background");
            String alignment = textTag.getString("Alignment");
            int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
            int packedLight = applyPartBrightness(sampledLight, part.getBrightness());

            List<FormattedCharSequence> lines = font.split(textComponent, lineWidth);
            if (lines.isEmpty()) {
                lines = List.of(FormattedCharSequence.EMPTY);
            }
            int maxLineWidth = 0;
            for (FormattedCharSequence line : lines) {
                maxLineWidth = Math.max(maxLineWidth, font.width(line));
            }
            float totalHeight = lines.size() * font.lineHeight;
            float startY = -totalHeight * 0.5F;

            poseStack.pushPose();
            WorkspacePartTransforms.applyPartTransform(poseStack, part, blockEntity.isYuushyaScaleMode());
            // Negating Y flips the font's downward pixel axis so text reads upright in world
            // space.
            poseStack.scale(TEXT_BASE_SCALE, -TEXT_BASE_SCALE, TEXT_BASE_SCALE);
            Matrix4f matrix = poseStack.last().pose();
            for (int i = 0; i < lines.size(); i++) {
                FormattedCharSequence line = lines.get(i);
                int linePx = font.width(line);
                // Every line is placed inside a block as wide as the widest line. With a widest
                // line of 60 pixels and a current line of 40, "left" starts at -30, "right" at 30
                // - 40 = -10, and anything else centers it at -20.
                float x = switch (alignment) {
                    case "left" -> -maxLineWidth * 0.5F;
                    case "right" -> (maxLineWidth * 0.5F) - linePx;
                    default -> (-linePx * 0.5F);
                };
                float y = startY + (i * font.lineHeight);
                font.drawInBatch(line, x, y, textColor, false, matrix,
                        bufferSource, Font.DisplayMode.POLYGON_OFFSET, background, packedLight);
            }
            poseStack.popPose();
        }
    }

    /**
     * Same text layout as renderTextParts, but the part transform is expected to be on the stack
     * already.
     */
    private void renderSingleTextPart(WorkspaceBlockEntity blockEntity, WorkspacePartData part,
                                      PoseStack poseStack, MultiBufferSource bufferSource,
                                      int fallbackPackedLight) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.font == null) {
            return;
        }
        Font font = minecraft.font;
        CompoundTag textTag = part.getTextDisplayTag();
        Component textComponent = parseTextComponent(textTag.getString("Text"));
        if (textComponent == null) {
            return;
        }
        int lineWidth = Math.max(1, textTag.getInt("LineWidth"));
        int textOpacity = Mth.clamp(textTag.getInt("TextOpacity"), 0, 255);
        int textColor = (textOpacity << 24) | 0xFFFFFF;
        int background = textTag.getBoolean("DefaultBackground") ? 0 : textTag.getInt("Background");
        String alignment = textTag.getString("Alignment");
        int sampledLight = samplePartLight(blockEntity, part, fallbackPackedLight);
        int packedLight = applyPartBrightness(sampledLight, part.getBrightness());

        List<FormattedCharSequence> lines = font.split(textComponent, lineWidth);
        // An empty wrap result is replaced by one empty line, so the height and centering math
        // still have a line to work with.
        if (lines.isEmpty()) {
            lines = List.of(FormattedCharSequence.EMPTY);
        }
        int maxLineWidth = 0;
        for (FormattedCharSequence line : lines) {
            maxLineWidth = Math.max(maxLineWidth, font.width(line));
        }
        // Centers the block vertically: three lines of 9 pixels give a height of 27 and a first
        // line at y = -13.5.
        float totalHeight = lines.size() * font.lineHeight;
        float startY = -totalHeight * 0.5F;

        poseStack.pushPose();
        poseStack.scale(TEXT_BASE_SCALE, -TEXT_BASE_SCALE, TEXT_BASE_SCALE);
        Matrix4f matrix = poseStack.last().pose();
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            int linePx = font.width(line);
            float x = switch (alignment) {
                case "left" -> -maxLineWidth * 0.5F;
                case "right" -> (maxLineWidth * 0.5F) - linePx;
                default -> (-linePx * 0.5F);
            };
            float y = startY + (i * font.lineHeight);
            font.drawInBatch(line, x, y, textColor, false, matrix, bufferSource,
                    Font.DisplayMode.POLYGON_OFFSET, background, packedLight);
        }
        poseStack.popPose();
    }

    /**
     * A null or blank string shows the literal "Text". Otherwise the string is tried as a JSON
     * tree, then through the string overload of the serializer, and finally shown verbatim. Each
     * parse failure is swallowed so that bad input still displays something.
     */
    private static Component parseTextComponent(String rawJson) {
        if (rawJson == null || rawJson.isBlank()) {
            return Component.literal("Text");
        }
        try {
            JsonElement parsedJson = JsonParser.parseString(rawJson);
            Component parsed = Component.Serializer.fromJson(parsedJson, registryProvider());
            if (parsed != null) {
                return parsed;
            }
        } catch (Exception ignored) {
        }
        try {
            Component parsed = Component.Serializer.fromJson(rawJson, registryProvider());
            if (parsed != null) {
                return parsed;
            }
        } catch (Exception ignored) {
        }
        return Component.literal(rawJson);
    }

    /**
     * Small green cube of half-width 0.06 marking the gizmo pivot.
     */
    private static void drawPivotMarker(PoseStack poseStack, VertexConsumer buffer) {
        float r = 0.35F;
        float g = 1.0F;
        float b = 0.42F;
        float a = 1.0F;
        drawHandleBox(poseStack, buffer, 0.0F, 0.0F, 0.0F, 0.06F, r, g, b, a);
    }

    /**
     * Math runs in float precision through JOML before being widened back to a Vec3.
     */
    private static Vec3 transformPosition(Matrix4f matrix, double x, double y, double z) {
        Vector3f out = matrix.transformPosition(new Vector3f((float) x, (float) y, (float) z));
        return new Vec3(out.x, out.y, out.z);
    }

    /**
     * Coordinates are relative to the current pose, which here is the workspace root space that
     * resolved bone poses use.
     */
    private static void drawWorldLine(PoseStack poseStack, VertexConsumer buffer, Vec3 from, Vec3 to, float r, float g, float b, float a) {
        drawLine(poseStack, buffer, (float) from.x, (float) from.y, (float) from.z, (float) to.x, (float) to.y, (float) to.z, r, g, b, a);
    }

    /**
     * The push and pop keep the translation to the box center from affecting later lines.
     */
    private static void drawWorldHandleBox(PoseStack poseStack, VertexConsumer buffer, Vec3 center, float size, float r, float g, float b, float a) {
        poseStack.pushPose();
        poseStack.translate(center.x, center.y, center.z);
        drawHandleBox(poseStack, buffer, 0.0F, 0.0F, 0.0F, size, r, g, b, a);
        poseStack.popPose();
    }

    /**
     * Brightness is clamped to 0..15 and raises block light to at least that level while keeping
     * sky light. Block 3 with sky 12 and brightness 10 becomes block 10 with sky 12. A lower
     * brightness, such as 2 over block 5, leaves block 5. Bits outside the two light nibbles are
     * not carried over.
     */
    private static int applyPartBrightness(int packedLight, int brightness) {
        int extra = Math.max(0, Math.min(15, brightness));
        if (extra <= 0) {
            return packedLight;
        }
        int blockLight = (packedLight >> 4) & 0xF;
        int skyLight = (packedLight >> 20) & 0xF;
        int outBlock = Math.max(blockLight, extra);
        return (outBlock << 4) | (skyLight << 20);
    }

    /**
     * Without brightness the data passes through, with null mapped to EMPTY. With brightness,
     * copycat parts and parts carrying block entity data get EMPTY, so the plain renderSingleBlock
     * fallback does not use model data meant for a block entity.
     */
    private static ModelData sanitizeModelDataForBrightnessFallback(WorkspacePartData part, ModelData modelData) {
        if (part == null || part.getBrightness() <= 0) {
            return modelData == null ? ModelData.EMPTY : modelData;
        }
        if (modelData == null || modelData == ModelData.EMPTY) {
            return ModelData.EMPTY;
        }
        if (isCopycatPart(part) || part.getBlockEntityData() != null && !part.getBlockEntityData().isEmpty()) {
            return ModelData.EMPTY;
        }
        return modelData;
    }

    /**
     * True when a part with brightness above 0 is a copycat or yields a non-empty load tag. Such
     * parts keep world tessellation and get their brightness through the light override instead of
     * the sanitized fallback.
     */
    private static boolean isUnsafeBrightnessFallbackPart(WorkspacePartData part) {
        if (part == null || part.getBrightness() <= 0) {
            return false;
        }
        if (isCopycatPart(part)) {
            return true;
        }
        CompoundTag loadTag = CopycatsModelDataBridge.buildBlockEntityLoadTag(part.getBlockState(), part.getBlockEntityData());
        return !loadTag.isEmpty();
    }

    /**
     * Delegates with the part's stored position; a null part samples at the workspace center.
     */
    private static int samplePartLight(WorkspaceBlockEntity workspace, WorkspacePartData part, int fallbackLight) {
        return samplePartLight(workspace, part == null ? Vec3.ZERO : part.getPosition(), fallbackLight);
    }

    /**
     * The offset is added to the workspace block center and the result is passed through
     * VS2Compat.toWorld before picking the containing block. A workspace at (10, 64, 10) with
     * offset (0.6, 0, 0) gives the local point (11.1, 64.5, 10.5). A missing level or an unloaded
     * chunk returns the caller's fallback light.
     */
    private static int samplePartLight(WorkspaceBlockEntity workspace, Vec3 resolvedPosition, int fallbackLight) {
        Level level = workspace.getLevel();
        if (level == null) {
            return fallbackLight;
        }
        Vec3 workspaceCenter = Vec3.atCenterOf(workspace.getBlockPos());
        Vec3 partCenterLocal = workspaceCenter.add(resolvedPosition == null ? Vec3.ZERO : resolvedPosition);
        Vec3 partCenterWorld = VS2Compat.toWorld(level, workspace.getBlockPos(), partCenterLocal);
        BlockPos samplePos = BlockPos.containing(partCenterWorld);
        if (!level.hasChunkAt(samplePos)) {
            return fallbackLight;
        }
        return LevelRenderer.getLightColor(level, samplePos);
    }

    /**
     * With the bridge setting on, non-EMPTY data from the copycat API wins. Otherwise the
     * temporary block entity's model data is used, and a missing entity, a null result or a thrown
     * exception all give EMPTY.
     */
    private static ModelData resolveModelData(WorkspaceBlockEntity workspace, WorkspacePartData part, @Nullable BlockEntity temp) {
        if (WorkspaceRenderDebugSettings.isUseCopycatsApiBridge()) {
            ModelData apiData = CopycatsModelDataBridge.resolveModelDataFromApi(part.getBlockState(), part.getBlockEntityData(), workspace.getLevel(), workspace.getBlockPos());
            if (apiData != ModelData.EMPTY) {
                return apiData;
            }
        }

        if (temp == null) {
            return ModelData.EMPTY;
        }
        try {
            ModelData modelData = temp.getModelData();
            return modelData == null ? ModelData.EMPTY : modelData;
        } catch (Exception ignored) {
            return ModelData.EMPTY;
        }
    }

    /**
     * The context is built outside the lock so slow block entity setup does not block other
     * lookups. Two threads that miss at the same time each build one, and the later put is the one
     * that stays.
     */
    private DynamicRenderContext resolveDynamicRenderContext(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        if (!isStaticDynamicCacheEligible(workspace, part)) {
            return buildDynamicRenderContext(workspace, part);
        }

        String cacheKey = buildStaticDynamicRenderCacheKey(workspace, part);
        synchronized (STATIC_DYNAMIC_RENDER_CACHE) {
            DynamicRenderContext cached = STATIC_DYNAMIC_RENDER_CACHE.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }

        DynamicRenderContext resolved = buildDynamicRenderContext(workspace, part);
        synchronized (STATIC_DYNAMIC_RENDER_CACHE) {
            STATIC_DYNAMIC_RENDER_CACHE.put(cacheKey, resolved);
        }
        return resolved;
    }

    /**
     * Builds the temporary entity first, because both the model data lookup and the gather step
     * read from it.
     */
    private DynamicRenderContext buildDynamicRenderContext(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        BlockEntity temp = createRenderBlockEntity(workspace, part);
        ModelData modelData = resolveModelData(workspace, part, temp);
        ModelData effective = gatherModelData(workspace, part, modelData, temp);
        return new DynamicRenderContext(effective == null ? ModelData.EMPTY : effective, temp);
    }

    /**
     * The key combines position, dimension, block state, the derived load tag and the three debug
     * settings. Workspaces at the same position in different dimensions therefore get separate
     * entries, and changing a setting makes new keys while old entries age out of the map. With no
     * level or dimension, the dimension segment is left empty.
     */
    private static String buildStaticDynamicRenderCacheKey(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        StringBuilder builder = new StringBuilder();
        builder.append(workspace.getBlockPos()).append('|');
        if (workspace.getLevel() != null && workspace.getLevel().dimension() != null) {
            builder.append(workspace.getLevel().dimension().location());
        }
        builder.append('|').append(part.getBlockState());
        builder.append('|').append(CopycatsModelDataBridge.buildBlockEntityLoadTag(part.getBlockState(), part.getBlockEntityData()));
        builder.append('|').append(WorkspaceRenderDebugSettings.isUseCopycatsApiBridge());
        builder.append('|').append(WorkspaceRenderDebugSettings.isUseGatherModelData());
        builder.append('|').append(WorkspaceRenderDebugSettings.isUseSinglePosQueryLevel());
        return builder.toString();
    }

    /**
     * Only parts whose data cannot change from frame to frame are cached: nothing is cached during
     * an animation preview or while a runtime slot plays, and parts flagged as animated are never
     * cached.
     */
    private static boolean isStaticDynamicCacheEligible(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        if (workspace == null || part == null) {
            return false;
        }
        if (WorkspaceClientSelection.hasAnimationPreview(workspace.getBlockPos())) {
            return false;
        }
        if (workspace.getRenderableAnimationSlot() >= 0) {
            return false;
        }
        return !isForceDynamicRenderPart(part);
    }

    /**
     * When enabled, asks the baked model for its own model data at the workspace position and
     * merges it over the block entity's data. A missing level or any exception returns the input
     * unchanged.
     */
    private ModelData gatherModelData(WorkspaceBlockEntity workspace, WorkspacePartData part, ModelData blockEntityData, @Nullable BlockEntity renderBlockEntity) {
        if (!WorkspaceRenderDebugSettings.isUseGatherModelData()) {
            return blockEntityData;
        }
        Level level = workspace.getLevel();
        if (level == null) {
            return blockEntityData;
        }
        try {
            BakedModel model = blockRenderDispatcher.getBlockModel(part.getBlockState());
            BlockPos samplePos = workspace.getBlockPos();
            BlockEntity temp = prepareCachedRenderBlockEntity(renderBlockEntity, workspace.getLevel());
            BlockAndTintGetter modelQueryLevel = WorkspaceRenderDebugSettings.isUseSinglePosQueryLevel() && temp != null
                    ? new SinglePosRenderLevel(level, samplePos, part.getBlockState(), part.getBlockState().getFluidState(), temp, blockEntityData, part.getBrightness())
                    : level;
            ModelData gathered = model.getModelData(modelQueryLevel, samplePos, part.getBlockState(), blockEntityData);
            return mergeModelData(blockEntityData, gathered);
        } catch (Exception ignored) {
            return blockEntityData;
        }
    }

    /**
     * A cached context can outlive the Level object it was built with, so its entity is moved to
     * the current level before use.
     */
    private static BlockEntity prepareCachedRenderBlockEntity(@Nullable BlockEntity renderBlockEntity, Level level) {
        if (renderBlockEntity != null && level != null && renderBlockEntity.getLevel() != level) {
            renderBlockEntity.setLevel(level);
        }
        return renderBlockEntity;
    }

    /**
     * Answers block state, fluid and block entity queries at the target position with the part's
     * values, and forwards everything else to the real level. This lets a model read its own block
     * entity and neighbours as if it were placed at the workspace position.
     */
    private record SinglePosRenderLevel(
            Level level,
            BlockPos targetPos,
            BlockState targetState,
            FluidState targetFluidState,
            BlockEntity targetBlockEntity,
            ModelData targetModelData,
            int targetBrightness
    ) implements BlockAndTintGetter {
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return pos.equals(targetPos) ? targetBlockEntity : level.getBlockEntity(pos);
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return pos.equals(targetPos) ? targetState : level.getBlockState(pos);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return pos.equals(targetPos) ? targetFluidState : level.getFluidState(pos);
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public float getShade(Direction direction, boolean shade) {
            return level.getShade(direction, shade);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        @Override
        public int getBlockTint(BlockPos pos, ColorResolver colorResolver) {
            return level.getBlockTint(pos, colorResolver);
        }

        /**
         * Only block light at the target is raised. Level block light 4 with brightness 12 gives
         * 12, and brightness 0 leaves it at 4.
         */
        @Override
        public int getBrightness(LightLayer lightLayer, BlockPos pos) {
            int base = level.getBrightness(lightLayer, pos);
            if (pos.equals(targetPos) && lightLayer == LightLayer.BLOCK) {
                return Math.max(base, Mth.clamp(targetBrightness, 0, 15));
            }
            return base;
        }

        @Override
        public int getRawBrightness(BlockPos pos, int amount) {
            // The combined raw brightness is raised to at least the clamped part brightness, but
            // only at the target position.
            int base = level.getRawBrightness(pos, amount);
            if (!pos.equals(targetPos)) {
                return base;
            }
            return Math.max(base, Mth.clamp(targetBrightness, 0, 15));
        }
    }

    /**
     * An EMPTY or null side returns the other side, with null mapped to EMPTY. Otherwise both are
     * copied into a new builder, second after first, so the second's value wins for a property
     * both define.
     */
    private static ModelData mergeModelData(ModelData first, ModelData second) {
        if (first == null || first == ModelData.EMPTY) {
            return second == null ? ModelData.EMPTY : second;
        }
        if (second == null || second == ModelData.EMPTY) {
            return first;
        }
        ModelData.Builder builder = ModelData.builder();
        copyModelData(first, builder);
        copyModelData(second, builder);
        return builder.build();
    }

    private static void copyModelData(ModelData from, ModelData.Builder to) {
        for (ModelProperty<?> property : from.getProperties()) {
            copyModelProperty(to, from, property);
        }
    }

    /**
     * The type parameter ties the property to its value, so the builder's with call type-checks
     * without a cast.
     */
    private static <T> void copyModelProperty(ModelData.Builder to, ModelData from, ModelProperty<T> property) {
        to.with(property, from.get(property));
    }

    /**
     * Returns null when the state has no block entity or its block is not an EntityBlock.
     * Otherwise it creates the entity at the workspace position, binds it to the level and loads
     * it from the derived tag. Position keys are added, and an id is filled in from the block
     * entity type registry, or, when that has no key, from the copycat rules. Failures in model
     * data refresh or onLoad are swallowed so a partly set up entity is still returned.
     */
    private static BlockEntity createRenderBlockEntity(WorkspaceBlockEntity workspace, WorkspacePartData part) {
        BlockState state = part.getBlockState();
        if (!state.hasBlockEntity() || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockPos renderPos = workspace.getBlockPos();
        BlockEntity temp = entityBlock.newBlockEntity(renderPos, state);
        if (temp == null) {
            return null;
        }
        if (workspace.getLevel() != null) {
            temp.setLevel(workspace.getLevel());
        }

        CompoundTag loadData = CopycatsModelDataBridge.buildBlockEntityLoadTag(state, part.getBlockEntityData());
        if (!loadData.isEmpty()) {
            CompoundTag loadTag = loadData.copy();
            // Load tags carry the block position; writing the workspace position keeps the loaded
            // entity at the spot where it is created.
            loadTag.putInt("x", renderPos.getX());
            loadTag.putInt("y", renderPos.getY());
            loadTag.putInt("z", renderPos.getZ());
            if (!loadTag.contains("id", Tag.TAG_STRING)) {
                ResourceLocation typeId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(temp.getType());
                if (typeId != null) {
                    loadTag.putString("id", typeId.toString());
                } else {
                    ensureCopycatBlockEntityId(state, loadTag);
                }
            }
            loadTempBlockEntity(temp, loadTag);
        }
        try {
            temp.requestModelDataUpdate();
            temp.onLoad();
        } catch (Exception ignored) {
        }
        return temp;
    }

    @SuppressWarnings("deprecation")
    private static void loadTempBlockEntity(BlockEntity temp, CompoundTag loadTag) {
        CompoundTag copy = loadTag.copy();
        try {
            temp.loadWithComponents(copy, registryProvider(temp));
        } catch (Exception ignored) {
        }
        tryInvokeClientRead(temp, copy);
    }

    /**
     * Looks through the public methods, including inherited ones, for a method named "read" whose
     * first parameter accepts a CompoundTag and whose second is a boolean. It calls the first
     * match with true and stops there; if a call fails, the next candidate is tried.
     */
    private static void tryInvokeClientRead(BlockEntity temp, CompoundTag loadTag) {
        Method[] methods = temp.getClass().getMethods();
        for (Method method : methods) {
            if (!"read".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            try {
                if (params.length == 2 && CompoundTag.class.isAssignableFrom(params[0])) {
                    if (params[1] == boolean.class || params[1] == Boolean.class) {
                        method.setAccessible(true);
                        method.invoke(temp, loadTag, true);
                        return;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Merges the nested BlockEntityTag, then BlockEntityData, then the remaining top-level keys
     * except item-only ones, so a top-level key overrides the nested ones. For example,
     * {BlockEntityTag:{A:1}, A:2, Damage:5} becomes {A:2}. Null or empty input gives a tag holding
     * at most a copycat id.
     */
    private static CompoundTag buildBlockEntityLoadTag(CompoundTag storedData, BlockState state) {
        CompoundTag loadData = new CompoundTag();
        if (storedData == null || storedData.isEmpty()) {
            ensureCopycatBlockEntityId(state, loadData);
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

        ensureCopycatBlockEntityId(state, loadData);
        return loadData;
    }

    /**
     * Leaves any existing string id alone and acts only for blocks in the "copycats" namespace.
     * Material data marks the multistate id; Material or Item compounds or an EnableCT byte mark
     * the single copycat id; otherwise no id is added.
     */
    private static void ensureCopycatBlockEntityId(BlockState state, CompoundTag loadData) {
        if (loadData.contains("id", Tag.TAG_STRING)) {
            return;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null || !"copycats".equals(key.getNamespace())) {
            return;
        }
        if (loadData.contains("material_data", Tag.TAG_COMPOUND)) {
            loadData.putString("id", "copycats:multistate_copycat");
            return;
        }
        if (loadData.contains("Material", Tag.TAG_COMPOUND)
                || loadData.contains("Item", Tag.TAG_COMPOUND)
                || loadData.contains("EnableCT", Tag.TAG_BYTE)) {
            loadData.putString("id", "copycats:copycat");
        }
    }

    /**
     * Deep copies each value so that later edits to the target cannot reach the source compound.
     */
    private static void copyCompound(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }

    /**
     * Keys that belong to item stacks and are dropped when building a block entity load tag.
     */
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

    /**
     * Uses the client level's registries when one is loaded; otherwise only the built-in
     * registries, which is enough for plain text components.
     */
    private static HolderLookup.Provider registryProvider() {
        Level level = Minecraft.getInstance().level;
        return level == null
                ? RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                : level.registryAccess();
    }

    /**
     * Prefers the entity's own level, so components resolve against the registries of the world
     * the entity is bound to.
     */
    private static HolderLookup.Provider registryProvider(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        return level == null ? registryProvider() : level.registryAccess();
    }

    /**
     * Passes every vertex attribute through except light, which is replaced by a fixed packed
     * value. Each method returns the wrapper rather than the delegate, so a chained setUv2 call
     * still reaches the override.
     */
    private static final class LightOverrideVertexConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final int packedLight;

        private LightOverrideVertexConsumer(VertexConsumer delegate, int packedLight) {
            this.delegate = delegate;
            this.packedLight = packedLight;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            delegate.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Packed light 0x00A000F0 is written as (0xF0, 0xA0): block light in the low half, sky
            // light in the high half.
            delegate.setUv2(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            delegate.setNormal(x, y, z);
            return this;
        }
    }

    /**
     * ROTATE and SCALE have their own shapes; any other tool value, null included, draws the move
     * gizmo.
     */
    private static void drawGizmo(PoseStack poseStack, VertexConsumer buffer,
                                  WorkspaceClientSelection.GizmoTool tool, WorkspaceClientSelection.GizmoAxis activeAxis) {
        if (tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            drawRotateGizmo(poseStack, buffer, activeAxis);
            return;
        }
        if (tool == WorkspaceClientSelection.GizmoTool.SCALE) {
            drawScaleGizmo(poseStack, buffer, activeAxis);
            return;
        }
        drawMoveGizmo(poseStack, buffer, activeAxis);
    }

    private static void drawMoveGizmo(PoseStack poseStack, VertexConsumer buffer, WorkspaceClientSelection.GizmoAxis activeAxis) {
        float axisLength = 1.05F;
        float arrow = 0.18F;
        float[] cx = axisColor(WorkspaceClientSelection.GizmoAxis.X, activeAxis);
        float[] cy = axisColor(WorkspaceClientSelection.GizmoAxis.Y, activeAxis);
        float[] cz = axisColor(WorkspaceClientSelection.GizmoAxis.Z, activeAxis);

        drawLine(poseStack, buffer, 0.0F, 0.0F, 0.0F, axisLength, 0.0F, 0.0F, cx[0], cx[1], cx[2], cx[3]);
        drawLine(poseStack, buffer, axisLength, 0.0F, 0.0F, axisLength - arrow, arrow * 0.5F, 0.0F, cx[0], cx[1], cx[2], cx[3]);
        drawLine(poseStack, buffer, axisLength, 0.0F, 0.0F, axisLength - arrow, -arrow * 0.5F, 0.0F, cx[0], cx[1], cx[2], cx[3]);

        drawLine(poseStack, buffer, 0.0F, 0.0F, 0.0F, 0.0F, axisLength, 0.0F, cy[0], cy[1], cy[2], cy[3]);
        drawLine(poseStack, buffer, 0.0F, axisLength, 0.0F, arrow * 0.5F, axisLength - arrow, 0.0F, cy[0], cy[1], cy[2], cy[3]);
        drawLine(poseStack, buffer, 0.0F, axisLength, 0.0F, -arrow * 0.5F, axisLength - arrow, 0.0F, cy[0], cy[1], cy[2], cy[3]);

        drawLine(poseStack, buffer, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, axisLength, cz[0], cz[1], cz[2], cz[3]);
        drawLine(poseStack, buffer, 0.0F, 0.0F, axisLength, 0.0F, arrow * 0.5F, axisLength - arrow, cz[0], cz[1], cz[2], cz[3]);
        drawLine(poseStack, buffer, 0.0F, 0.0F, axisLength, 0.0F, -arrow * 0.5F, axisLength - arrow, cz[0], cz[1], cz[2], cz[3]);
    }

    /**
     * Shorter 0.92 axes, each capped with a cube of half-width 0.10 instead of an arrow.
     */
    private static void drawScaleGizmo(PoseStack poseStack, VertexConsumer buffer, WorkspaceClientSelection.GizmoAxis activeAxis) {
        float axisLength = 0.92F;
        float handle = 0.10F;
        float[] cx = axisColor(WorkspaceClientSelection.GizmoAxis.X, activeAxis);
        float[] cy = axisColor(WorkspaceClientSelection.GizmoAxis.Y, activeAxis);
        float[] cz = axisColor(WorkspaceClientSelection.GizmoAxis.Z, activeAxis);

        drawLine(poseStack, buffer, 0.0F, 0.0F, 0.0F, axisLength, 0.0F, 0.0F, cx[0], cx[1], cx[2], cx[3]);
        drawLine(poseStack, buffer, 0.0F, 0.0F, 0.0F, 0.0F, axisLength, 0.0F, cy[0], cy[1], cy[2], cy[3]);
        drawLine(poseStack, buffer, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, axisLength, cz[0], cz[1], cz[2], cz[3]);

        drawHandleBox(poseStack, buffer, axisLength, 0.0F, 0.0F, handle, cx[0], cx[1], cx[2], cx[3]);
        drawHandleBox(poseStack, buffer, 0.0F, axisLength, 0.0F, handle, cy[0], cy[1], cy[2], cy[3]);
        drawHandleBox(poseStack, buffer, 0.0F, 0.0F, axisLength, handle, cz[0], cz[1], cz[2], cz[3]);
    }

    /**
     * Three rings of radius 0.95, each approximated by 56 straight segments.
     */
    private static void drawRotateGizmo(PoseStack poseStack, VertexConsumer buffer, WorkspaceClientSelection.GizmoAxis activeAxis) {
        int segments = 56;
        float radius = 0.95F;
        float[] cx = axisColor(WorkspaceClientSelection.GizmoAxis.X, activeAxis);
        float[] cy = axisColor(WorkspaceClientSelection.GizmoAxis.Y, activeAxis);
        float[] cz = axisColor(WorkspaceClientSelection.GizmoAxis.Z, activeAxis);

        drawRing(poseStack, buffer, WorkspaceClientSelection.GizmoAxis.X, radius, segments, cx[0], cx[1], cx[2], cx[3]);
        drawRing(poseStack, buffer, WorkspaceClientSelection.GizmoAxis.Y, radius, segments, cy[0], cy[1], cy[2], cy[3]);
        drawRing(poseStack, buffer, WorkspaceClientSelection.GizmoAxis.Z, radius, segments, cz[0], cz[1], cz[2], cz[3]);
    }

    /**
     * Segment i runs from angle 2πi/n to 2π(i+1)/n, so the last segment closes back at the start.
     * With 56 segments, each spans about 6.43 degrees.
     */
    private static void drawRing(PoseStack poseStack, VertexConsumer buffer, WorkspaceClientSelection.GizmoAxis axis,
                                 float radius, int segments, float r, float g, float b, float a) {
        for (int i = 0; i < segments; i++) {
            float t0 = (float) (Math.PI * 2.0D * i / segments);
            float t1 = (float) (Math.PI * 2.0D * (i + 1) / segments);
            Vector3f p0 = ringPoint(axis, radius, t0);
            Vector3f p1 = ringPoint(axis, radius, t1);
            drawLine(poseStack, buffer, p0.x, p0.y, p0.z, p1.x, p1.y, p1.z, r, g, b, a);
        }
    }

    /**
     * Each ring lies in the plane perpendicular to its axis: X in the YZ plane, Y in the XZ plane,
     * and anything else in the XY plane.
     */
    private static Vector3f ringPoint(WorkspaceClientSelection.GizmoAxis axis, float radius, float angle) {
        float c = (float) Math.cos(angle) * radius;
        float s = (float) Math.sin(angle) * radius;
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return new Vector3f(0.0F, c, s);
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return new Vector3f(c, 0.0F, s);
        }
        return new Vector3f(c, s, 0.0F);
    }

    /**
     * Draws the 12 edges of an axis-aligned cube whose half-width is half: four on the near z
     * face, four on the far face and four joining them.
     */
    private static void drawHandleBox(PoseStack poseStack, VertexConsumer buffer, float cx, float cy, float cz, float half,
                                      float r, float g, float b, float a) {
        float x0 = cx - half;
        float x1 = cx + half;
        float y0 = cy - half;
        float y1 = cy + half;
        float z0 = cz - half;
        float z1 = cz + half;

        drawLine(poseStack, buffer, x0, y0, z0, x1, y0, z0, r, g, b, a);
        drawLine(poseStack, buffer, x1, y0, z0, x1, y1, z0, r, g, b, a);
        drawLine(poseStack, buffer, x1, y1, z0, x0, y1, z0, r, g, b, a);
        drawLine(poseStack, buffer, x0, y1, z0, x0, y0, z0, r, g, b, a);

        drawLine(poseStack, buffer, x0, y0, z1, x1, y0, z1, r, g, b, a);
        drawLine(poseStack, buffer, x1, y0, z1, x1, y1, z1, r, g, b, a);
        drawLine(poseStack, buffer, x1, y1, z1, x0, y1, z1, r, g, b, a);
        drawLine(poseStack, buffer, x0, y1, z1, x0, y0, z1, r, g, b, a);

        drawLine(poseStack, buffer, x0, y0, z0, x0, y0, z1, r, g, b, a);
        drawLine(poseStack, buffer, x1, y0, z0, x1, y0, z1, r, g, b, a);
        drawLine(poseStack, buffer, x1, y1, z0, x1, y1, z1, r, g, b, a);
        drawLine(poseStack, buffer, x0, y1, z0, x0, y1, z1, r, g, b, a);
    }

    /**
     * The active axis is yellow; otherwise X is red, Y green and Z blue. A fresh array is returned
     * on each call, so callers may keep it.
     */
    private static float[] axisColor(WorkspaceClientSelection.GizmoAxis axis, WorkspaceClientSelection.GizmoAxis activeAxis) {
        if (activeAxis == axis) {
            return new float[]{1.0F, 0.95F, 0.35F, 1.0F};
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return new float[]{1.0F, 0.25F, 0.25F, 1.0F};
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return new float[]{0.25F, 1.0F, 0.25F, 1.0F};
        }
        return new float[]{0.25F, 0.45F, 1.0F, 1.0F};
    }

    /**
     * Debug outlines of the gizmo's pick volumes: cubes at the axis tips for move and scale, and
     * 40 small cubes along each ring for rotate. Tip distances match drawMoveGizmo and
     * drawScaleGizmo.
     */
    private static void drawGizmoHitboxes(PoseStack poseStack, VertexConsumer buffer,
                                          WorkspaceClientSelection.GizmoTool tool, WorkspaceClientSelection.GizmoAxis activeAxis) {
        if (tool == WorkspaceClientSelection.GizmoTool.ROTATE) {
            drawRotateHitboxes(poseStack, buffer, activeAxis);
            return;
        }

        float axisLength = tool == WorkspaceClientSelection.GizmoTool.SCALE ? 0.92F : 1.05F;
        float radius = tool == WorkspaceClientSelection.GizmoTool.SCALE ? SCALE_HITBOX_RADIUS : MOVE_HITBOX_RADIUS;
        drawLinearHitbox(poseStack, buffer, axisLength, 0.0F, 0.0F, radius, WorkspaceClientSelection.GizmoAxis.X, activeAxis);
        drawLinearHitbox(poseStack, buffer, 0.0F, axisLength, 0.0F, radius, WorkspaceClientSelection.GizmoAxis.Y, activeAxis);
        drawLinearHitbox(poseStack, buffer, 0.0F, 0.0F, axisLength, radius, WorkspaceClientSelection.GizmoAxis.Z, activeAxis);
    }

    private static void drawLinearHitbox(PoseStack poseStack, VertexConsumer buffer, float x, float y, float z, float radius,
                                         WorkspaceClientSelection.GizmoAxis axis, WorkspaceClientSelection.GizmoAxis activeAxis) {
        float[] color = axisDebugColor(axis, activeAxis);
        drawHandleBox(poseStack, buffer, x, y, z, radius, color[0], color[1], color[2], color[3]);
    }

    /**
     * Each of the 40 marker cubes has a half-width of 0.09 and sits on the same 0.95 radius ring
     * as the drawn rotate gizmo.
     */
    private static void drawRotateHitboxes(PoseStack poseStack, VertexConsumer buffer, WorkspaceClientSelection.GizmoAxis activeAxis) {
        int segments = 40;
        float ringRadius = 0.95F;
        float markerRadius = 0.09F;
        for (WorkspaceClientSelection.GizmoAxis axis : WorkspaceClientSelection.GizmoAxis.values()) {
            float[] color = axisDebugColor(axis, activeAxis);
            for (int i = 0; i < segments; i++) {
                float t = (float) (Math.PI * 2.0D * i / segments);
                Vector3f point = ringPoint(axis, ringRadius, t);
                drawHandleBox(poseStack, buffer, point.x, point.y, point.z, markerRadius, color[0], color[1], color[2], color[3]);
            }
        }
    }

    /**
     * Same hue scheme as axisColor, but paler and translucent (alpha 0.55, or 0.9 when active) so
     * the debug boxes do not hide the gizmo.
     */
    private static float[] axisDebugColor(WorkspaceClientSelection.GizmoAxis axis, WorkspaceClientSelection.GizmoAxis activeAxis) {
        if (activeAxis == axis) {
            return new float[]{1.0F, 0.88F, 0.30F, 0.9F};
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.X) {
            return new float[]{1.0F, 0.45F, 0.45F, 0.55F};
        }
        if (axis == WorkspaceClientSelection.GizmoAxis.Y) {
            return new float[]{0.45F, 1.0F, 0.45F, 0.55F};
        }
        return new float[]{0.45F, 0.60F, 1.0F, 0.55F};
    }

    /**
     * The lines render type takes the line direction as the vertex normal, set on both ends. Lines
     * shorter than 0.001 (squared length below 1e-6) are skipped, since a zero vector cannot be
     * normalized.
     */
    private static void drawLine(PoseStack poseStack, VertexConsumer buffer, float x1, float y1, float z1,
                                 float x2, float y2, float z2, float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.last();
        Vector3f normal = new Vector3f(x2 - x1, y2 - y1, z2 - z1);
        if (normal.lengthSquared() < 1.0E-6F) {
            return;
        }
        normal.normalize();
        buffer.addVertex(pose, x1, y1, z1)
                .setColor(r, g, b, a)
                .setNormal(pose, normal.x, normal.y, normal.z);
        buffer.addVertex(pose, x2, y2, z2)
                .setColor(r, g, b, a)
                .setNormal(pose, normal.x, normal.y, normal.z);
    }
}
