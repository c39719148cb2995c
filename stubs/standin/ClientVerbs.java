// Stand-in host: the client's loading, and the verbs for what a player sees and presses.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import brivetro.qmodeling.client.render.WorkspaceParticleGlowRegistry;
import brivetro.qmodeling.client.widget.SteppedSlider;

final class ClientVerbs {
	private static final Map<String, Integer> KEYS = keyNames();

	private ClientVerbs() {
	}

	/**
	 * The client's loading, posted on the mod bus as NeoForge does once the registries are
	 * filled: key mappings, menu screens, renderers, the baked models, then client setup.
	 */
	static void start(Host host) {
		Minecraft minecraft = host.minecraft;
		host.modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
		host.modBus.post(new RegisterMenuScreensEvent());
		host.modBus.post(new EntityRenderersEvent.RegisterRenderers());
		minecraft.getEntityRenderDispatcher().onResourceManagerReload();
		minecraft.getBlockEntityRenderDispatcher().onResourceManagerReload();
		minecraft.getModelManager().reload(models -> host.modBus.post(new ModelEvent.ModifyBakingResult(models)));
		host.modBus.post(new FMLClientSetupEvent());
	}

	static void register() {
		Console.add("render", "render [partial tick]",
			"draw one frame: each block entity's model quads and renderer, the entities and the open screen, and print what was drawn", ClientVerbs::render);
		Console.add("key", "key [shift+|ctrl+|alt+]name [ticks]",
			"press a key (f8, left, right, up, down, =, -, escape, enter, a ...) for n game ticks (default 1), then release it; a letter, digit or space also types its character", ClientVerbs::key);
		Console.add("widgets", "widgets", "list the open screen's widgets: type, message, x y w h, value, and hidden, inactive or focused; a list's rows follow it", ClientVerbs::widgets);
		Console.add("click", "click x y [button] [shift|ctrl|shift+ctrl]",
			"click (press and release) the mouse at x y on the open screen, button 0 left, 1 right, with the modifier keys held", ClientVerbs::click);
		Console.add("clipboard", "clipboard [text]", "print the clipboard, or put the text on it", (host, args) -> {
			if (args.size() > 1) {
				host.minecraft.keyboardHandler.setClipboard(args.rest(1));
			}
			Host.print("clipboard: " + host.minecraft.keyboardHandler.getClipboard());
		});
	}

	/**
	 * A frame: the main thread first takes the results of finished background work (downloads),
	 * then each block entity is meshed and drawn, then the entities, then the open screen.
	 */
	private static void render(Host host, Console.Args args) throws InterruptedException {
		Minecraft minecraft = host.minecraft;
		float partialTick = args.size() > 1 ? (float) args.number(1) : 0.0F;
		awaitBackgroundWork();
		minecraft.runAllTasks();
		minecraft.gameRenderer.getMainCamera().setup(host.localPlayer);
		clearRecords(minecraft);
		List<BlockEntity> blockEntities = new ArrayList<>(host.clientLevel.blockEntities());
		blockEntities.sort(Comparator.comparing(BlockEntity::getBlockPos));
		for (BlockEntity blockEntity : blockEntities) {
			Host.print("block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()) + " at " + ServerVerbs.text(blockEntity.getBlockPos()));
			printModel(minecraft, blockEntity);
			PoseStack poseStack = new PoseStack();
			// The game translates a block entity by its position minus the camera's; here it uses
			// the world position alone, so the printed bounds are in world coordinates.
			poseStack.translate(blockEntity.getBlockPos().getX(), blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ());
			if (minecraft.getBlockEntityRenderDispatcher().render(blockEntity, partialTick, poseStack, minecraft.renderBuffers().bufferSource())) {
				printDrawn(minecraft);
			}
		}
		for (Entity entity : host.clientLevel.entities()) {
			if (entity == host.localPlayer) {
				continue;
			}
			Vec3 position = entity.position();
			int light = LevelRenderer.getLightColor(host.clientLevel, BlockPos.containing(position));
			// As with block entities, the game passes the entity's position minus the camera's,
			// while here the world position is passed.
			if (minecraft.getEntityRenderDispatcher().render(entity, position.x, position.y, position.z, partialTick, new PoseStack(),
					minecraft.renderBuffers().bufferSource(), light)) {
				Host.print("entity " + ServerVerbs.describe(entity));
				printDrawn(minecraft);
			}
		}
		Screen screen = minecraft.screen;
		if (screen != null) {
			GuiGraphics guiGraphics = new GuiGraphics();
			// The game passes the pointer's position; here the pointer is given as -1 -1, outside
			// the screen.
			screen.render(guiGraphics, -1, -1, partialTick);
			Host.print("screen " + screen.getClass().getSimpleName());
			guiGraphics.recorded().forEach(line -> Host.print("  " + line));
		}
	}

	/**
	 * The quads the block's model gives for the chunk mesh, as meshing asks for them: each of the
	 * model's render types, every side and the unculled quads, with the block entity's model data.
	 */
	private static void printModel(Minecraft minecraft, BlockEntity blockEntity) {
		BlockState state = blockEntity.getBlockState();
		BakedModel model = minecraft.getBlockRenderer().getBlockModel(state);
		ModelData data = model.getModelData(blockEntity.getLevel(), blockEntity.getBlockPos(), state, blockEntity.getModelData());
		// The game's meshing reseeds its random from the block's position before each getQuads
		// call; here one random with the fixed seed 42 is shared and keeps advancing, so a model
		// that chooses quads at random can differ from the game.
		RandomSource random = RandomSource.create(42L);
		Direction[] values = Direction.values();
		Direction[] sides = new Direction[values.length + 1];
		System.arraycopy(values, 0, sides, 1, values.length);
		for (RenderType renderType : model.getRenderTypes(state, random, data)) {
			List<Vector3f> vertices = new ArrayList<>();
			int quads = 0;
			// The game asks for the six sides before the unculled quads and skips a side its
			// neighbor hides; here the unculled quads come first and every side is counted.
			for (Direction side : sides) {
				for (BakedQuad quad : model.getQuads(state, side, random, data, renderType)) {
					quads++;
					int[] raw = quad.getVertices();
					for (int i = 0; i < 4; i++) {
						vertices.add(new Vector3f(Float.intBitsToFloat(raw[i * 8]), Float.intBitsToFloat(raw[i * 8 + 1]), Float.intBitsToFloat(raw[i * 8 + 2]))
							.add(blockEntity.getBlockPos().getX(), blockEntity.getBlockPos().getY(), blockEntity.getBlockPos().getZ()));
					}
				}
			}
			if (quads > 0) {
				Host.print("  model " + renderType + ": " + quads + " quads, " + bounds(vertices));
			}
		}
	}

	/**
	 * What the renderers drew since the records were cleared: the ended batches of the frame's
	 * buffers and of the outline buffers, the blocks, items and text, and the particles spawned.
	 */
	private static void printDrawn(Minecraft minecraft) {
		MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
		buffers.endBatch();
		minecraft.renderBuffers().outlineBufferSource().endOutlineBatch();
		printBatches("", buffers);
		printBatches("outline ", minecraft.renderBuffers().outlineBufferSource().outlines());
		minecraft.getBlockRenderer().recorded().forEach(line -> Host.print("  " + line));
		minecraft.getItemRenderer().recorded().forEach(line -> Host.print("  " + line));
		minecraft.font.recorded().forEach(line -> Host.print("  " + line));
		for (Particle particle : minecraft.particleEngine.particles()) {
			Host.print("  " + particle + (WorkspaceParticleGlowRegistry.isEmissive(particle) ? " emissive" : ""));
		}
		clearRecords(minecraft);
	}

	private static void printBatches(String prefix, MultiBufferSource.BufferSource buffers) {
		for (Map.Entry<RenderType, BufferBuilder> batch : buffers.batches()) {
			List<Vector3f> vertices = batch.getValue().vertices();
			if (!vertices.isEmpty()) {
				Host.print("  " + prefix + batch.getKey() + ": " + vertices.size() + " vertices, " + bounds(vertices));
			}
		}
	}

	private static void clearRecords(Minecraft minecraft) {
		minecraft.renderBuffers().bufferSource().endBatch();
		minecraft.renderBuffers().bufferSource().batches().clear();
		minecraft.renderBuffers().outlineBufferSource().endOutlineBatch();
		minecraft.renderBuffers().outlineBufferSource().outlines().batches().clear();
		minecraft.getBlockRenderer().recorded().clear();
		minecraft.getItemRenderer().recorded().clear();
		minecraft.font.recorded().clear();
		minecraft.particleEngine.particles().clear();
	}

	private static String bounds(List<Vector3f> vertices) {
		Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
		Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
		for (Vector3f vertex : vertices) {
			min.min(vertex);
			max.max(vertex);
		}
		return String.format(Locale.ROOT, "bounds %.2f %.2f %.2f -> %.2f %.2f %.2f", min.x, min.y, min.z, max.x, max.y, max.z);
	}

	/**
	 * Waits, up to five seconds, for the background executor's tasks (image downloads) to finish.
	 */
	private static void awaitBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor executor = (ThreadPoolExecutor) Util.backgroundExecutor();
		long end = System.currentTimeMillis() + 5_000L;
		// The game never holds a frame for background work; here a frame waits until the
		// executor's completed count reaches its task count or 5 seconds pass, then goes on
		// without notice.
		while (executor.getCompletedTaskCount() < executor.getTaskCount() && System.currentTimeMillis() < end) {
			Thread.sleep(5L);
		}
	}

	/**
	 * Presses the key (and its modifiers), runs the game ticks with it held, then releases it. With
	 * a screen open the screen gets the key; otherwise the key mappings bound to it do.
	 */
	private static void key(Host host, Console.Args args) {
		String[] names = args.word(1).toLowerCase(Locale.ROOT).split("\\+");
		int[] codes = new int[names.length];
		int modifiers = 0;
		for (int i = 0; i < names.length; i++) {
			Integer code = KEYS.get(names[i]);
			if (code == null) {
				throw new IllegalArgumentException("unknown key " + names[i]);
			}
			codes[i] = code;
			if (i < names.length - 1) {
				modifiers |= code == GLFW.GLFW_KEY_LEFT_SHIFT ? GLFW.GLFW_MOD_SHIFT : code == GLFW.GLFW_KEY_LEFT_CONTROL ? GLFW.GLFW_MOD_CONTROL
					: code == GLFW.GLFW_KEY_LEFT_ALT ? GLFW.GLFW_MOD_ALT : 0;
			}
		}
		int ticks = args.size() > 2 ? args.integer(2) : 1;
		for (int code : codes) {
			host.minecraft.keyboardHandler.keyPress(0L, code, 0, GLFW.GLFW_PRESS, modifiers);
		}
		// The keyboard also types the character of a printable key, unless Ctrl or Alt is held.
		String last = names[names.length - 1];
		if ((modifiers & (GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_ALT)) == 0 && (last.length() == 1 || last.equals("space"))) {
			char typed = last.equals("space") ? ' ' : last.charAt(0);
			// Shift only upper-cases the letter here, so shift+a types A but shift+1 still types
			// 1, whereas on a real keyboard the character comes from its layout.
			host.minecraft.keyboardHandler.charTyped(0L, (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? Character.toUpperCase(typed) : typed, modifiers);
		}
		Host.print("key " + args.word(1) + " down");
		host.tick(ticks);
		for (int i = codes.length - 1; i >= 0; i--) {
			host.minecraft.keyboardHandler.keyPress(0L, codes[i], 0, GLFW.GLFW_RELEASE, modifiers);
		}
		Host.print("key " + args.word(1) + " up after " + ticks + (ticks == 1 ? " tick" : " ticks"));
	}

	private static void widgets(Host host, Console.Args args) {
		Screen screen = host.minecraft.screen;
		if (screen == null) {
			Host.print("no screen open");
			return;
		}
		Host.print("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" " + screen.width + "x" + screen.height);
		for (GuiEventListener child : screen.children()) {
			if (child instanceof AbstractWidget widget) {
				Host.print(describe(widget) + (widget == screen.getFocused() ? " focused" : ""));
				if (widget instanceof ObjectSelectionList<?> list && widget.visible) {
					for (int i = 0; i < list.children().size(); i++) {
						Host.print("  row " + i + " \"" + list.children().get(i).getNarration().getString() + "\" " + list.getRowLeft() + " "
							+ list.getRowTop(i) + " " + list.getRowWidth() + " " + list.itemHeight());
					}
				}
			}
		}
	}

	private static void click(Host host, Console.Args args) {
		Screen screen = host.minecraft.screen;
		if (screen == null) {
			throw new IllegalArgumentException("no screen open");
		}
		double x = args.number(1);
		double y = args.number(2);
		int button = args.size() > 3 ? args.integer(3) : 0;
		String target = target(screen, x, y);
		ScreenVerbs.pointAt(host, x, y);
		int[] held = ScreenVerbs.hold(args.word(4, ""));
		// The game's mouse handler goes through NeoForge's screen mouse events and scales the
		// pointer by the GUI scale; here the screen's own methods are called with x y as given, so
		// those event listeners are not called.
		boolean handled = screen.mouseClicked(x, y, button);
		screen.mouseReleased(x, y, button);
		ScreenVerbs.release(held);
		Host.print("click " + ServerVerbs.number(x) + " " + ServerVerbs.number(y) + " on " + target + (handled ? "" : ": not handled"));
	}

	/** The widget under x y, described, or "nothing". */
	static String target(Screen screen, double x, double y) {
		for (GuiEventListener child : screen.children()) {
			if (child instanceof AbstractWidget widget && widget.isMouseOver(x, y)) {
				return describe(widget);
			}
		}
		return "nothing";
	}

	private static String describe(AbstractWidget widget) {
		String value = widget instanceof EditBox box ? " value \"" + box.getValue() + "\""
			: widget instanceof SteppedSlider slider ? " value " + ServerVerbs.number(slider.getCurrentValue()) : "";
		return widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString() + "\" " + widget.getX() + " " + widget.getY() + " "
			+ widget.getWidth() + " " + widget.getHeight() + value + (widget.visible ? "" : " hidden") + (widget.active ? "" : " inactive");
	}

	private static Map<String, Integer> keyNames() {
		Map<String, Integer> keys = new HashMap<>();
		for (char c = 'a'; c <= 'z'; c++) {
			keys.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'a'));
		}
		for (char c = '0'; c <= '9'; c++) {
			keys.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
		}
		for (int f = 1; f <= 12; f++) {
			keys.put("f" + f, GLFW.GLFW_KEY_F1 + f - 1);
		}
		keys.put("left", GLFW.GLFW_KEY_LEFT);
		keys.put("right", GLFW.GLFW_KEY_RIGHT);
		keys.put("up", GLFW.GLFW_KEY_UP);
		keys.put("down", GLFW.GLFW_KEY_DOWN);
		keys.put("=", GLFW.GLFW_KEY_EQUAL);
		keys.put("-", GLFW.GLFW_KEY_MINUS);
		keys.put("escape", GLFW.GLFW_KEY_ESCAPE);
		keys.put("enter", GLFW.GLFW_KEY_ENTER);
		keys.put(".", GLFW.GLFW_KEY_PERIOD);
		keys.put("tab", GLFW.GLFW_KEY_TAB);
		keys.put("space", GLFW.GLFW_KEY_SPACE);
		keys.put("backspace", GLFW.GLFW_KEY_BACKSPACE);
		keys.put("delete", GLFW.GLFW_KEY_DELETE);
		keys.put("home", GLFW.GLFW_KEY_HOME);
		keys.put("end", GLFW.GLFW_KEY_END);
		keys.put("shift", GLFW.GLFW_KEY_LEFT_SHIFT);
		keys.put("ctrl", GLFW.GLFW_KEY_LEFT_CONTROL);
		keys.put("alt", GLFW.GLFW_KEY_LEFT_ALT);
		return keys;
	}
}
