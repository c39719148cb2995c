// Stand-in host: plays NeoForge and Minecraft for the mod in one process (the example).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The game. Loading (once per JVM, since registries and holders bind only once) finds the @Mod and
 * @EventBusSubscriber classes among the compiled classes, builds the mod bus, constructs the mods
 * and posts the registration and setup events. Each world (newWorld) is a fresh server with its
 * level and player, and a client level with the local player; sync() sends the server's changes
 * to the client as the end of a tick does.
 */
public final class Host {
	static {
		// The event bus logs through log4j-api; without log4j-core its simple logger is enough.
		System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
	}

	private static final List<String> OUTPUT = new ArrayList<>();
	private static Host instance;

	public final IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
	public final List<Object> mods = new ArrayList<>();
	public final Minecraft minecraft;
	public MinecraftServer server;
	public ServerLevel serverLevel;
	public ServerPlayer player;
	public ClientLevel clientLevel;
	public LocalPlayer localPlayer;
	public Connection connection;
	private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);

	private Host() {
		Bootstrap.bootStrap();
		minecraft = new Minecraft(Host::print);
		loadMods();
	}

	/** The loaded game, with a world; the mod is loaded on the first call. */
	public static Host get() {
		if (instance == null) {
			instance = new Host();
			instance.newWorld();
		}
		return instance;
	}

	/** The loaded game with a new world: new levels, and a player who is operator in survival. */
	public static Host fresh() {
		Host host = get();
		host.newWorld();
		return host;
	}

	public static void print(String line) {
		OUTPUT.add(line);
	}

	/** The lines printed since the last call. */
	public static List<String> takeOutput() {
		List<String> lines = new ArrayList<>(OUTPUT);
		OUTPUT.clear();
		return lines;
	}

	private void loadMods() {
		List<Class<?>> classes = scanAnnotatedClasses();
		CompatVerbs.addLoadedMods();
		for (Class<?> type : classes) {
			Mod mod = type.getAnnotation(Mod.class);
			if (mod != null && Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) {
				ModList.get().add(mod.value());
				mods.add(construct(type, new ModContainer(mod.value(), modBus)));
			}
		}
		for (Class<?> type : classes) {
			EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
			boolean forThisSide = subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist);
			if (forThisSide && (subscriber.modid().isEmpty() || ModList.get().isLoaded(subscriber.modid()))) {
				(subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
			}
		}
		for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
			modBus.post(new RegisterEvent(registry.key(), registry));
		}
		BuiltInRegistries.freeze();
		modBus.post(new RegisterPayloadHandlersEvent());
		modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
		ClientVerbs.start(this);
		for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
			tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, registryAccess));
		}
	}

	private static Object construct(Class<?> type, ModContainer container) {
		try {
			for (Constructor<?> constructor : type.getConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				Object[] arguments = new Object[parameters.length];
				for (int i = 0; i < parameters.length; i++) {
					if (parameters[i] == IEventBus.class) {
						arguments[i] = container.getEventBus();
					} else if (parameters[i] == ModContainer.class) {
						arguments[i] = container;
					} else if (parameters[i] == Dist.class) {
						arguments[i] = FMLEnvironment.dist;
					} else {
						arguments = null;
						break;
					}
				}
				if (arguments != null) {
					return constructor.newInstance(arguments);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to construct mod " + type.getName(), e.getCause() != null ? e.getCause() : e);
		}
		throw new IllegalStateException("No usable constructor on mod " + type.getName());
	}

	/** The classes, next to this one, whose bytes name @Mod or @EventBusSubscriber. */
	private static List<Class<?>> scanAnnotatedClasses() {
		List<Class<?>> found = new ArrayList<>();
		try {
			Path root = Path.of(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isDirectory(root)) {
				try (Stream<Path> files = Files.walk(root)) {
					for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
						addIfAnnotated(found, root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
					}
				}
			} else {
				try (JarFile jar = new JarFile(root.toFile())) {
					for (JarEntry entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
						try (InputStream input = jar.getInputStream(entry)) {
							addIfAnnotated(found, entry.getName(), input.readAllBytes());
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Cannot scan the compiled classes", e);
		}
		return found;
	}

	private static void addIfAnnotated(List<Class<?>> found, String path, byte[] bytes) {
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		if (!text.contains("Lnet/neoforged/fml/common/Mod;") && !text.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
			return;
		}
		try {
			found.add(Class.forName(path.substring(0, path.length() - ".class".length()).replace('/', '.'), false, Host.class.getClassLoader()));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts a new server in a new world folder (or the one named by -Dstandin.world) and joins it:
	 * the server start and command registration events are posted again, as a restart does.
	 */
	public void newWorld() {
		// Leaving the old world closes the client's screen there.
		minecraft.setScreen(null);
		try {
			String named = System.getProperty("standin.world");
			Path folder = named != null ? Files.createDirectories(Path.of(named)) : Files.createTempDirectory("qmodeling-world");
			server = new MinecraftServer(folder);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot make the world folder", e);
		}
		serverLevel = new ServerLevel(server, registryAccess);
		NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
		player = addPlayer("Player");
		player.setPermissionLevel(4);
		connection = player.connection.connection;
		NetworkRegistry.setConnection(connection);
		clientLevel = new ClientLevel(registryAccess);
		localPlayer = new LocalPlayer(minecraft, clientLevel, "Player");
		localPlayer.setId(player.getId());
		localPlayer.setUUID(player.getUUID());
		clientLevel.addEntity(localPlayer);
		minecraft.setLevel(clientLevel, localPlayer, connection);
		sync();
		takeOutput();
	}

	/** A player on the server at (0.5, 0, 0.5), not an operator. Only the first has a client. */
	public ServerPlayer addPlayer(String name) {
		ServerPlayer added = new ServerPlayer(server, serverLevel, name);
		added.setPos(0.5D, 0.0D, 0.5D);
		serverLevel.addFreshEntity(added);
		return added;
	}

	/** n game ticks: the server's, what it sends, then the client's. */
	public void tick(int n) {
		for (int i = 0; i < n; i++) {
			serverLevel.tick();
			for (String sound : serverLevel.playedSounds) {
				print("game time " + serverLevel.getGameTime() + ": played " + sound);
			}
			serverLevel.playedSounds.clear();
			sync();
			minecraft.tick();
		}
	}

	/**
	 * Sends the server's changes to the client: changed blocks with their block entity update
	 * packets, entities with their synched data and riders, the player's mode and hands, then the
	 * queued packets (messages, menus).
	 */
	public void sync() {
		for (BlockPos pos : serverLevel.takeChangedBlocks()) {
			clientLevel.setBlock(pos, serverLevel.getBlockState(pos), 0);
			BlockEntity serverBlockEntity = serverLevel.getBlockEntity(pos);
			BlockEntity clientBlockEntity = clientLevel.getBlockEntity(pos);
			if (serverBlockEntity != null && clientBlockEntity != null
					&& serverBlockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
				FriendlyByteBuf wire = new FriendlyByteBuf();
				packet.write(wire);
				ClientboundBlockEntityDataPacket received = ClientboundBlockEntityDataPacket.read(new FriendlyByteBuf(wire.toByteArray()));
				if (received.getType() == clientBlockEntity.getType()) {
					clientBlockEntity.onDataPacket(connection, received, clientLevel.registryAccess());
				}
			}
		}
		syncEntities();
		localPlayer.setGameType(player.gameMode.getGameModeForPlayer());
		localPlayer.setPermissionLevel(player.hasPermissions(4) ? 4 : player.hasPermissions(2) ? 2 : 0);
		localPlayer.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
		localPlayer.setItemInHand(InteractionHand.OFF_HAND, player.getOffhandItem().copy());
		connection.flushToClient();
	}

	private void syncEntities() {
		for (Entity entity : serverLevel.entities()) {
			Entity copy = clientLevel.getEntity(entity.getId());
			boolean created = copy == null;
			if (created) {
				copy = entity.getType().create(clientLevel);
				if (copy == null) {
					continue;
				}
				copy.setId(entity.getId());
				copy.setUUID(entity.getUUID());
				clientLevel.addEntity(copy);
			}
			FriendlyByteBuf data = new FriendlyByteBuf();
			entity.getEntityData().packValues(data, created);
			copy.getEntityData().assignValues(new FriendlyByteBuf(data.toByteArray()));
			copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
		}
		for (Entity copy : clientLevel.entities()) {
			if (serverLevel.getEntity(copy.getId()) == null) {
				copy.discard();
			}
		}
		for (Entity entity : serverLevel.entities()) {
			Entity copy = clientLevel.getEntity(entity.getId());
			Entity vehicle = entity.getVehicle() == null ? null : clientLevel.getEntity(entity.getVehicle().getId());
			if (copy != null && copy.getVehicle() != vehicle) {
				if (vehicle == null) {
					copy.stopRiding();
				} else {
					copy.startRiding(vehicle, true);
				}
			}
		}
	}

	/**
	 * Replaces the blocks and block entities of both levels, as loading saved chunks does: block
	 * entities are made from their saved tags on the server, and the client's copies from their
	 * update tags.
	 */
	public int loadBlocks(List<BlockPos> positions, List<BlockState> states, List<net.minecraft.nbt.CompoundTag> blockEntityTags) {
		serverLevel.clearBlocks();
		clientLevel.clearBlocks();
		for (int i = 0; i < positions.size(); i++) {
			serverLevel.setLoadedBlock(positions.get(i), states.get(i));
			clientLevel.setLoadedBlock(positions.get(i), states.get(i));
		}
		int loaded = 0;
		for (net.minecraft.nbt.CompoundTag tag : blockEntityTags) {
			BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
			BlockState state = serverLevel.getBlockState(pos);
			BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, tag, serverLevel.registryAccess());
			if (blockEntity == null) {
				continue;
			}
			serverLevel.setBlockEntity(blockEntity);
			if (state.getBlock() instanceof EntityBlock entityBlock) {
				BlockEntity copy = entityBlock.newBlockEntity(pos, state);
				if (copy != null) {
					clientLevel.setBlockEntity(copy);
					copy.handleUpdateTag(blockEntity.getUpdateTag(serverLevel.registryAccess()), clientLevel.registryAccess());
				}
			}
			loaded++;
		}
		return loaded;
	}
}
