/*
 * Sets up the mod's common side when the loader constructs it. Each deferred register is attached
 * to the mod bus, network and CBC setup listen there for their lifecycle events, and the VS2
 * server-start hook and a session manager instance go on the game bus.
 */
package brivetro.qmodeling;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import brivetro.qmodeling.compat.CbcCompat;
import brivetro.qmodeling.compat.Vs2CollisionController;
import brivetro.qmodeling.network.WorkspaceNetwork;
import brivetro.qmodeling.registry.ModBlockEntities;
import brivetro.qmodeling.registry.ModBlocks;
import brivetro.qmodeling.registry.ModCreativeTabs;
import brivetro.qmodeling.registry.ModEntities;
import brivetro.qmodeling.registry.ModItems;
import brivetro.qmodeling.registry.ModMenuTypes;
import brivetro.qmodeling.session.WorkspaceSessionManager;

/**
 * The mod's start. QModelingCommand and the client's WorkspaceSeatControls are
 * EventBusSubscribers, which the loader registers by itself.
 */
@Mod("qmodeling")
public class QModeling {
	public QModeling(IEventBus modBus, ModContainer container) {
		// Registers are attached here, before the mod bus fires its registry events; attached
		// later, their entries would never be created.
		ModBlocks.BLOCKS.register(modBus);
		ModItems.ITEMS.register(modBus);
		ModBlockEntities.BLOCK_ENTITY_TYPES.register(modBus);
		ModEntities.ENTITY_TYPES.register(modBus);
		ModMenuTypes.MENU_TYPES.register(modBus);
		ModCreativeTabs.TABS.register(modBus);
		modBus.addListener(WorkspaceNetwork::register);
		modBus.addListener(CbcCompat::onCommonSetup);
		// Server start, logout and respawn fire on the game bus, so these two listeners go there
		// rather than on the mod bus.
		NeoForge.EVENT_BUS.addListener(Vs2CollisionController::onServerAboutToStart);
		// Its logout and respawn listeners are instance methods.
		NeoForge.EVENT_BUS.register(new WorkspaceSessionManager());
	}
}
