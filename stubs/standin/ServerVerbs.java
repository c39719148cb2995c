// Stand-in host: the verbs for what a player does in the world and on the server.
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ServerVerbs {
	private ServerVerbs() {
	}

	static void register() {
		Console.add("/", "/<command>", "run a command as the player and print its replies",
			(host, args) -> host.server.getCommands().performPrefixedCommand(host.player.createCommandSourceStack(), args.line()));
		Console.add("op", "op on|off", "make the player an operator (level 4) or not", (host, args) -> {
			boolean on = parseSwitch(args.word(1));
			host.player.setPermissionLevel(on ? 4 : 0);
			Host.print("op " + (on ? "on" : "off"));
		});
		Console.add("gamemode", "gamemode survival|creative|adventure|spectator", "set the player's game mode", (host, args) -> {
			GameType type = GameType.byName(args.word(1));
			if (type == null) {
				throw new IllegalArgumentException("unknown game mode " + args.word(1));
			}
			host.player.setGameMode(type);
			Host.print("game mode " + type.getName());
		});
		Console.add("give", "give <item> [main|off] [count]", "put an item stack in the player's main or off hand", (host, args) -> {
			ResourceLocation id = ResourceLocation.tryParse(args.word(1));
			if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
				throw new IllegalArgumentException("unknown item " + args.word(1));
			}
			InteractionHand hand = parseHand(args.word(2, "main"));
			Item item = BuiltInRegistries.ITEM.get(id);
			host.player.setItemInHand(hand, new ItemStack(item, args.size() > 3 ? args.integer(3) : 1));
			Host.print((hand == InteractionHand.MAIN_HAND ? "main hand: " : "off hand: ") + host.player.getItemInHand(hand));
		});
		Console.add("place", "place x y z [facing] [clicked face] [hit x y z]",
			"place the main hand's block item at x y z, looking toward facing, clicking a face (default up) at a point in the block (0..1)", ServerVerbs::place);
		Console.add("use", "use x y z [clicked face]", "right-click the block at x y z with the main hand, then the off hand", ServerVerbs::use);
		Console.add("break", "break x y z", "break the block at x y z", (host, args) -> {
			BlockPos pos = pos(args, 1);
			BlockState state = host.serverLevel.getBlockState(pos);
			Host.print(host.player.gameMode.destroyBlock(pos) ? "broke " + state + " at " + text(pos) : "nothing broken at " + text(pos));
		});
		Console.add("show", "show x y z", "print the block's state, shapes, explosion resistance and block entity data", (host, args) -> show(host, pos(args, 1)));
		Console.add("signal", "signal x y z level", "power the block at x y z with a redstone level 0..15", (host, args) -> {
			BlockPos pos = pos(args, 1);
			host.serverLevel.setPower(pos, args.integer(4));
			Host.print("signal " + Math.max(0, Math.min(15, args.integer(4))) + " at " + text(pos));
		});
		Console.add("tick", "tick [n]", "run n game ticks (server, then client)", (host, args) -> {
			host.tick(args.size() > 1 ? args.integer(1) : 1);
			Host.print("game time " + host.serverLevel.getGameTime());
		});
		Console.add("player", "player", "print the player's mode, hands, position, ride and open menu", (host, args) -> {
			Host.print("game mode " + host.player.gameMode.getGameModeForPlayer().getName() + ", op " + (host.player.hasPermissions(2) ? "on" : "off"));
			Host.print("main hand: " + host.player.getMainHandItem() + ", off hand: " + host.player.getOffhandItem());
			Host.print("at " + text(host.player.position()));
			Entity vehicle = host.player.getVehicle();
			Host.print(vehicle == null ? "riding nothing" : "riding " + describe(vehicle));
			Host.print("client riding " + (host.localPlayer.getVehicle() == null ? "nothing" : describe(host.localPlayer.getVehicle())));
			Host.print(host.player.containerMenu == null ? "no menu open" : "menu open: " + BuiltInRegistries.MENU.getKey(host.player.containerMenu.getType()) + " #" + host.player.containerMenu.containerId);
		});
		Console.add("entities", "entities x y z [radius]", "list the entities within radius (default 2) of x y z, on the server and the client", (host, args) -> {
			BlockPos pos = pos(args, 1);
			double radius = args.size() > 4 ? args.number(4) : 2.0D;
			AABB area = new AABB(pos).inflate(radius);
			for (Entity entity : host.serverLevel.getEntitiesOfClass(Entity.class, area, entity -> entity != host.player)) {
				Host.print("server: " + describe(entity));
			}
			for (Entity entity : host.clientLevel.getEntitiesOfClass(Entity.class, area, entity -> entity != host.localPlayer)) {
				Host.print("client: " + describe(entity));
			}
		});
		Console.add("save", "save [name]", "write the world's blocks and block entities to <world>/<name>.dat", ServerVerbs::save);
		Console.add("load", "load [name]", "replace the world's blocks and block entities with <world>/<name>.dat", ServerVerbs::load);
	}

	private static void place(Host host, Console.Args args) {
		BlockPos pos = pos(args, 1);
		Direction facing = args.size() > 4 ? direction(args.word(4)) : host.player.getDirection();
		Direction face = args.size() > 5 ? direction(args.word(5)) : Direction.UP;
		Vec3 hit = args.size() > 8
			? new Vec3(pos.getX() + args.number(6), pos.getY() + args.number(7), pos.getZ() + args.number(8))
			: Vec3.atCenterOf(pos).subtract(new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()).scale(0.5D));
		if (facing.getAxis().isHorizontal()) {
			host.player.setYRot(facing.toYRot());
		}
		ItemStack stack = host.player.getMainHandItem();
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("the main hand is empty");
		}
		// Calling ItemStack.useOn directly skips the step the game takes on a right-click through
		// ServerPlayerGameMode.useItemOn, where a spectator's click does nothing and the clicked
		// block first gets to react (opening a menu, for example). The use verb below goes through
		// that step; this one lets the item act alone.
		InteractionResult result = stack.useOn(new net.minecraft.world.item.context.UseOnContext(host.player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false)));
		Host.print(result.consumesAction() ? "placed " + host.serverLevel.getBlockState(pos) + " at " + text(pos) : "not placed: " + result);
	}

	private static void use(Host host, Console.Args args) {
		BlockPos pos = pos(args, 1);
		Direction face = args.size() > 4 ? direction(args.word(4)) : Direction.UP;
		Vec3 hit = Vec3.atCenterOf(pos).add(new Vec3(face.getStepX(), face.getStepY(), face.getStepZ()).scale(0.5D));
		BlockHitResult hitResult = new BlockHitResult(hit, face, pos, false);
		InteractionResult result = InteractionResult.PASS;
		for (InteractionHand hand : InteractionHand.values()) {
			result = host.player.gameMode.useItemOn(host.player, host.serverLevel, host.player.getItemInHand(hand), hand, hitResult);
			if (result.consumesAction()) {
				break;
			}
		}
		Host.print("use " + text(pos) + ": " + result);
	}

	private static void show(Host host, BlockPos pos) {
		BlockState state = host.serverLevel.getBlockState(pos);
		Host.print("state: " + state);
		Host.print("collision: " + boxes(state.getCollisionShape(host.serverLevel, pos, CollisionContext.empty())));
		Host.print("shape: " + boxes(state.getShape(host.serverLevel, pos)));
		Host.print("explosion resistance: " + number(state.getExplosionResistance(host.serverLevel, pos, null)));
		BlockEntity blockEntity = host.serverLevel.getBlockEntity(pos);
		Host.print("nbt: " + (blockEntity == null ? "none" : blockEntity.saveWithFullMetadata(host.serverLevel.registryAccess()).toString()));
		BlockState clientState = host.clientLevel.getBlockState(pos);
		Host.print("client: " + clientState + (host.clientLevel.getBlockEntity(pos) != null ? " with block entity" : ""));
	}

	private static void save(Host host, Console.Args args) throws Exception {
		ListTag blocks = new ListTag();
		for (Map.Entry<BlockPos, BlockState> entry : host.serverLevel.blocks().entrySet()) {
			CompoundTag block = new CompoundTag();
			BlockPos pos = entry.getKey();
			block.put("Pos", new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()}));
			block.put("State", writeState(entry.getValue()));
			blocks.add(block);
		}
		ListTag blockEntities = new ListTag();
		for (BlockEntity blockEntity : host.serverLevel.blockEntities()) {
			blockEntities.add(blockEntity.saveWithFullMetadata(host.serverLevel.registryAccess()));
		}
		CompoundTag root = new CompoundTag();
		root.put("Blocks", blocks);
		root.put("BlockEntities", blockEntities);
		Path file = file(host, args);
		NbtIo.writeCompressed(root, file);
		Host.print("saved " + blocks.size() + " blocks and " + blockEntities.size() + " block entities to " + file);
	}

	private static void load(Host host, Console.Args args) throws Exception {
		Path file = file(host, args);
		CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
		List<BlockPos> positions = new ArrayList<>();
		List<BlockState> states = new ArrayList<>();
		for (Tag entry : root.getList("Blocks", Tag.TAG_COMPOUND)) {
			int[] pos = ((CompoundTag) entry).getIntArray("Pos");
			positions.add(new BlockPos(pos[0], pos[1], pos[2]));
			states.add(readState(((CompoundTag) entry).getCompound("State")));
		}
		List<CompoundTag> blockEntities = new ArrayList<>();
		for (Tag entry : root.getList("BlockEntities", Tag.TAG_COMPOUND)) {
			blockEntities.add((CompoundTag) entry);
		}
		int loaded = host.loadBlocks(positions, states, blockEntities);
		Host.print("loaded " + positions.size() + " blocks and " + loaded + " block entities from " + file);
	}

	private static Path file(Host host, Console.Args args) {
		return host.server.getWorldPath(LevelResource.ROOT).resolve(args.word(1, "world") + ".dat");
	}

	private static CompoundTag writeState(BlockState state) {
		CompoundTag tag = new CompoundTag();
		tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
		CompoundTag properties = new CompoundTag();
		for (Property<?> property : state.getProperties()) {
			properties.putString(property.getName(), valueName(state, property));
		}
		tag.put("Properties", properties);
		return tag;
	}

	private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
		return property.getName(state.getValue(property));
	}

	private static BlockState readState(CompoundTag tag) {
		Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(tag.getString("Name")));
		BlockState state = block.defaultBlockState();
		CompoundTag properties = tag.getCompound("Properties");
		for (String name : properties.getAllKeys()) {
			Property<?> property = block.getStateDefinition().getProperty(name);
			if (property != null) {
				state = withValue(state, property, properties.getString(name));
			}
		}
		return state;
	}

	private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
		return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
	}

	static BlockPos pos(Console.Args args, int first) {
		return new BlockPos(args.integer(first), args.integer(first + 1), args.integer(first + 2));
	}

	static Direction direction(String name) {
		Direction direction = Direction.byName(name.toLowerCase(Locale.ROOT));
		if (direction == null) {
			throw new IllegalArgumentException("unknown direction " + name);
		}
		return direction;
	}

	private static InteractionHand parseHand(String name) {
		return switch (name) {
			case "main" -> InteractionHand.MAIN_HAND;
			case "off" -> InteractionHand.OFF_HAND;
			default -> throw new IllegalArgumentException("hand is main or off, not " + name);
		};
	}

	private static boolean parseSwitch(String word) {
		return switch (word) {
			case "on" -> true;
			case "off" -> false;
			default -> throw new IllegalArgumentException("expected on or off, not " + word);
		};
	}

	static String describe(Entity entity) {
		return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()) + " #" + entity.getId() + " at " + text(entity.position())
			+ (entity.isVehicle() ? ", riders " + entity.getPassengers().size() : "");
	}

	private static String boxes(VoxelShape shape) {
		if (shape.isEmpty()) {
			return "empty";
		}
		List<String> boxes = new ArrayList<>();
		for (AABB box : shape.toAabbs()) {
			boxes.add("[" + number(box.minX) + " " + number(box.minY) + " " + number(box.minZ) + " -> " + number(box.maxX) + " " + number(box.maxY) + " " + number(box.maxZ) + "]");
		}
		return String.join(" ", boxes);
	}

	static String text(BlockPos pos) {
		return pos.getX() + " " + pos.getY() + " " + pos.getZ();
	}

	static String text(Vec3 vec) {
		return number(vec.x) + " " + number(vec.y) + " " + number(vec.z);
	}

	/** Up to four decimals, without trailing zeros. */
	static String number(double value) {
		String text = String.format(Locale.ROOT, "%.4f", value);
		text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
		return text.equals("-0") ? "0" : text;
	}
}
