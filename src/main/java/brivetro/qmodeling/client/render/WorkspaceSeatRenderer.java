/*
 * Renderer for the seat entity that draws nothing, so the entity exists in the world without any
 * visible model.
 */
package brivetro.qmodeling.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import brivetro.qmodeling.entity.WorkspaceSeatEntity;

public class WorkspaceSeatRenderer extends EntityRenderer<WorkspaceSeatEntity> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("qmodeling", "textures/block/workspace.png");

    public WorkspaceSeatRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WorkspaceSeatEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The seat entity is invisible; nothing is drawn.
    }

    /**
     * The base renderer requires a texture even when nothing is drawn; the workspace block texture
     * is returned only to satisfy that contract.
     */
    @Override
    public ResourceLocation getTextureLocation(WorkspaceSeatEntity entity) {
        return TEXTURE;
    }
}
