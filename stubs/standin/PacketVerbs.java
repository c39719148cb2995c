// Stand-in host: the verbs for what the client sends and what happens to the player's connection.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import brivetro.qmodeling.block.entity.WorkspaceAnimationData;
import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.network.WorkspaceActionPacket;
import brivetro.qmodeling.network.WorkspaceNetwork;
import brivetro.qmodeling.session.WorkspaceSessionManager;

final class PacketVerbs {
	private PacketVerbs() {
	}

	static void register() {
		Console.add("packet", "packet x y z {snbt}", "send a workspace action for x y z from the client, its payload written as SNBT", (host, args) -> {
			BlockPos pos = ServerVerbs.pos(args, 1);
			CompoundTag payload = TagParser.parseTag(args.rest(4));
			WorkspaceNetwork.sendToServer(new WorkspaceActionPacket(pos, payload));
			Host.print("sent " + payload.getString(WorkspaceActionPacket.ACTION) + " for " + ServerVerbs.text(pos));
		});
		Console.add("workspace", "workspace x y z", "print the workspace's redstone and animation state on the server, and what the client's copy renders", (host, args) -> workspace(host, ServerVerbs.pos(args, 1)));
		Console.add("pick", "pick x y z", "creative pick-block with its data (Ctrl+middle-click) into the main hand", PacketVerbs::pick);
		Console.add("relog", "relog", "lose the connection and log back in", (host, args) -> {
			BlockPos session = WorkspaceSessionManager.getSessionBlock(host.player.getUUID());
			// The connection drops: the server takes the player off its seat and out of its menu
			// and level, and tells the mods; the client leaves its world and closes its screen,
			// with nothing left to send on.
			NetworkRegistry.setConnection(null);
			host.player.doCloseContainer();
			host.player.stopRiding();
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(host.player));
			host.serverLevel.removeEntity(host.player);
			host.minecraft.setScreen(null);
			host.localPlayer.containerMenu = null;
			Host.print("logged out");
			// The saved player joins again on a new connection.
			host.serverLevel.addFreshEntity(host.player);
			NetworkRegistry.setConnection(host.connection);
			Host.print("logged in: " + playerState(host, session));
		});
		Console.add("respawn", "respawn", "kill the player and respawn it at once at the world spawn", (host, args) -> {
			BlockPos session = WorkspaceSessionManager.getSessionBlock(host.player.getUUID());
			// The server respawns the player, which leaves its seat and menu behind; then the client
			// takes its new player and closes its screen.
			host.player.doCloseContainer();
			host.player.stopRiding();
			// In Minecraft a respawn comes after the death events and puts a new ServerPlayer at
			// the spawn point; here the same object is moved to (0.5, 0, 0.5), and only
			// PlayerRespawnEvent is posted.
			host.player.moveTo(0.5D, 0.0D, 0.5D, 0.0F, 0.0F);
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(host.player, false));
			Host.print("player died and respawned at " + ServerVerbs.text(host.player.position()));
			host.minecraft.setScreen(null);
			host.localPlayer.containerMenu = null;
			Host.print("respawned: " + playerState(host, session));
		});
	}

	private static String playerState(Host host, BlockPos sessionBefore) {
		BlockPos session = WorkspaceSessionManager.getSessionBlock(host.player.getUUID());
		return "game mode " + host.player.gameMode.getGameModeForPlayer().getName()
			+ ", session " + (sessionBefore == null ? "none" : ServerVerbs.text(sessionBefore))
			+ " -> " + (session == null ? "none" : ServerVerbs.text(session));
	}

	/**
	 * As the client's pick-block in creative with Ctrl: the block's clone stack, then the block
	 * entity's saved data made into item data, put in the main hand and sent to the server as the
	 * creative inventory does.
	 */
	private static void pick(Host host, Console.Args args) {
		BlockPos pos = ServerVerbs.pos(args, 1);
		if (!host.localPlayer.isCreative()) {
			throw new IllegalArgumentException("pick-block with data needs creative mode");
		}
		Level level = host.clientLevel;
		BlockState state = level.getBlockState(pos);
		ItemStack stack = state.getBlock().getCloneItemStack(level, pos, state);
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("nothing to pick at " + ServerVerbs.text(pos));
		}
		BlockEntity blockEntity = level.getBlockEntity(pos);
		if (blockEntity != null) {
			CompoundTag tag = blockEntity.saveWithFullMetadata(level.registryAccess());
			blockEntity.removeComponentsFromTag(tag);
			tag.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString());
			stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
		}
		host.localPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack);
		// In the game the client sends this slot to the server in a creative inventory packet,
		// which the server checks before it takes the item; here the server's hand is set
		// directly, with no such check.
		host.player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
		BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
		CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		Host.print("main hand: " + stack + (properties == null ? "" : ", block state " + properties) + (data == null ? "" : ", block entity data " + describeData(data.copyTag())));
	}

	/** The data's keys, with byte arrays given by their length. */
	private static String describeData(CompoundTag tag) {
		List<String> entries = new ArrayList<>();
		for (String key : tag.getAllKeys()) {
			Tag value = tag.get(key);
			entries.add(key + "=" + (value.getId() == Tag.TAG_BYTE_ARRAY ? tag.getByteArray(key).length + " bytes" : value.toString()));
		}
		return "{" + String.join(", ", entries) + "}";
	}

	private static void workspace(Host host, BlockPos pos) {
		if (!(host.serverLevel.getBlockEntity(pos) instanceof WorkspaceBlockEntity server)) {
			throw new IllegalArgumentException("no workspace at " + ServerVerbs.text(pos));
		}
		Host.print("server: redstone " + server.getRedstoneModeSetting().getSerializedName() + ", signal " + server.getRedstoneSignalLevel()
			+ ", powered " + server.isRedstonePowered() + ", editing model " + server.getRedstoneEditingModelIndex()
			+ ", active model " + server.getActiveRenderedModelIndex() + ", hatch " + server.getHatchInteractionMode().getSerializedName()
			+ ", seat offset " + ServerVerbs.text(server.getSeatOffset()));
		List<String> models = new ArrayList<>();
		List<Tag> saved = server.saveWithoutMetadata(host.serverLevel.registryAccess()).getList("RedstoneModels", Tag.TAG_COMPOUND);
		for (int i = 0; i < saved.size(); i++) {
			List<String> blocks = new ArrayList<>();
			for (Tag part : ((CompoundTag) saved.get(i)).getList("Parts", Tag.TAG_COMPOUND)) {
				blocks.add(((CompoundTag) part).getString("Block"));
			}
			if (!blocks.isEmpty()) {
				models.add(i + ": " + String.join(" ", blocks));
			}
		}
		Host.print("server models with parts: " + (models.isEmpty() ? "none" : String.join(", ", models)));
		Host.print("server animation: " + animation(server));
		if (!(host.clientLevel.getBlockEntity(pos) instanceof WorkspaceBlockEntity client)) {
			Host.print("client: no workspace");
			return;
		}
		Host.print("client: active model " + client.getActiveRenderedModelIndex() + ", animation " + animation(client));
		int slot = client.getRenderableAnimationSlot();
		float time = slot >= 0 ? client.getActiveAnimationTime(0.0F) : 0.0F;
		for (WorkspacePartData part : client.getRenderedPartsView()) {
			WorkspaceAnimationData.AnimatedPose pose = slot >= 0
				? WorkspaceAnimationData.evaluatePose(part, slot, time)
				: WorkspaceAnimationData.AnimatedPose.fromPart(part);
			Host.print("client renders " + BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock()) + " " + uuid(part.getId())
				+ (pose.animated() ? " posed" : "") + " at " + ServerVerbs.text(pose.position()) + ", rotation " + ServerVerbs.text(pose.rotation())
				+ ", scale " + ServerVerbs.text(pose.scale()) + ", visible " + pose.visible() + ", brightness " + pose.brightness());
		}
	}

	private static String animation(WorkspaceBlockEntity workspace) {
		int slot = workspace.getRenderableAnimationSlot();
		return (workspace.isAnimationPlaying() ? "playing slot " + workspace.getActiveAnimationSlot() : "not playing")
			+ (slot >= 0 ? ", shows slot " + slot + " at time " + ServerVerbs.number(workspace.getActiveAnimationTime(0.0F)) : ", shows no slot");
	}

	/** A part id as the int array SNBT that payloads carry it in. */
	static String uuid(UUID id) {
		CompoundTag tag = new CompoundTag();
		tag.putUUID("Id", id);
		return tag.get("Id").toString();
	}
}
