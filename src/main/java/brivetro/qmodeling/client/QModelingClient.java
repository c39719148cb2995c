package brivetro.qmodeling.client;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;

import brivetro.qmodeling.client.render.WorkspaceBlockEntityRenderer;
import brivetro.qmodeling.client.render.WorkspaceCompositeBakedModel;
import brivetro.qmodeling.client.render.WorkspaceSeatRenderer;
import brivetro.qmodeling.registry.ModBlockEntities;
import brivetro.qmodeling.registry.ModBlocks;
import brivetro.qmodeling.registry.ModEntities;

/**
 * The client side of the mod: the editor screen, key mappings, the UI Lab, the renderers and the workspace models.
 */
@Mod(value = "qmodeling", dist = Dist.CLIENT)
public final class QModelingClient {
    public QModelingClient(IEventBus modBus) {
        modBus.addListener(WorkspaceClient::registerScreens);
        modBus.addListener(WorkspaceSeatControls::registerKeyMappings);
        modBus.addListener(WorkspaceUiLabControls::registerKeyMappings);
        modBus.addListener(QModelingClient::registerRenderers);
        modBus.addListener(QModelingClient::wrapWorkspaceModels);
        // Reads the saved UI Lab values before any screen lays itself out with them.
        modBus.addListener((FMLClientSetupEvent event) -> WorkspaceUiTuning.load());
        NeoForge.EVENT_BUS.addListener(WorkspaceUiLabControls::onClientTick);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.WORKSPACE.get(), WorkspaceBlockEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.WORKSPACE_SEAT.get(), WorkspaceSeatRenderer::new);
    }

    /**
     * Every state of the four workspace blocks meshes its static parts through the composite
     * model, which falls back to the block's own model.
     */
    private static void wrapWorkspaceModels(ModelEvent.ModifyBakingResult event) {
        List<Block> workspaceBlocks = List.of(ModBlocks.WORKSPACE.get(), ModBlocks.WORKSPACE_HATCH.get(),
            ModBlocks.WORKSPACE_DOOR.get(), ModBlocks.WORKSPACE_SEAT.get());
        for (Block block : workspaceBlocks) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                event.getModels().computeIfPresent(BlockModelShaper.stateToModelLocation(state),
                    (location, model) -> new WorkspaceCompositeBakedModel(model));
            }
        }
    }
}
