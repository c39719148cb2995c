// Stand-in host: the verbs for the mouse and the keyboard on the open screen beyond a click and a key.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;

final class ScreenVerbs {
	private static final int DRAG_STEPS = 8;

	private ScreenVerbs() {
	}

	static void register() {
		Console.add("drag", "drag x1 y1 x2 y2 [button] [shift|ctrl|shift+ctrl]",
			"press the mouse at x1 y1, move it to x2 y2 in 8 steps and release it there, with the modifier keys held", ScreenVerbs::drag);
		Console.add("scroll", "scroll x y notches [shift|ctrl]", "turn the mouse wheel at x y (positive is up, away from the player)", (host, args) -> {
			Screen screen = screen(host);
			double x = args.number(1);
			double y = args.number(2);
			String target = ClientVerbs.target(screen, x, y);
			pointAt(host, x, y);
			int[] held = hold(args.word(4, ""));
			// The wheel reports each notch as an event of its own.
			double notches = args.number(3);
			boolean handled = false;
			for (int i = 0; i < Math.max(1, (int) Math.abs(notches)); i++) {
				handled |= screen.mouseScrolled(x, y, 0.0D, Math.abs(notches) >= 1.0D ? Math.signum(notches) : notches);
			}
			release(held);
			Host.print("scroll " + ServerVerbs.number(args.number(3)) + " at " + ServerVerbs.number(x) + " " + ServerVerbs.number(y) + " on " + target
				+ (handled ? "" : ": not handled"));
		});
		Console.add("type", "type text", "type the text into the open screen, a character at a time (the focused box takes it)", (host, args) -> {
			screen(host);
			String text = args.rest(1);
			text.codePoints().forEach(c -> host.minecraft.keyboardHandler.charTyped(0L, c, 0));
			Host.print("typed \"" + text + "\"");
		});
		Console.add("parts", "parts x y z", "print the workspace's parts and folders on the server, and whether the client's copy (which the editor reads) holds the same", (host, args) -> {
			BlockPos pos = ServerVerbs.pos(args, 1);
			if (!(host.serverLevel.getBlockEntity(pos) instanceof WorkspaceBlockEntity server)) {
				throw new IllegalArgumentException("no workspace at " + ServerVerbs.text(pos));
			}
			List<String> lines = describe(server);
			lines.forEach(Host::print);
			List<String> client = host.clientLevel.getBlockEntity(pos) instanceof WorkspaceBlockEntity copy ? describe(copy) : List.of("no workspace");
			if (client.equals(lines)) {
				Host.print("client copy: the same");
			} else {
				client.forEach(line -> Host.print("client copy: " + line));
			}
		});
		Console.add("wait", "wait ms", "let real time pass, a game tick each 50 ms (the editor's typing pause and held buttons read the clock)", (host, args) -> {
			int ticks = 0;
			for (long end = System.currentTimeMillis() + args.integer(1); System.currentTimeMillis() < end; ticks++) {
				Thread.sleep(Math.max(0L, Math.min(50L, end - System.currentTimeMillis())));
				host.tick(1);
			}
			Host.print("waited " + args.integer(1) + " ms, " + ticks + (ticks == 1 ? " tick" : " ticks") + ", game time " + host.serverLevel.getGameTime());
		});
		Console.add("close", "close", "press Escape on the open screen", (host, args) -> {
			Screen screen = screen(host);
			host.minecraft.keyboardHandler.keyPress(0L, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
			host.minecraft.keyboardHandler.keyPress(0L, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_RELEASE, 0);
			Host.print(host.minecraft.screen == screen ? "escape: " + screen.getClass().getSimpleName() + " stays open" : "escape");
		});
	}

	/** One line a part (id start, block and properties, transform, then what differs from a plain part), then the folders. */
	private static List<String> describe(WorkspaceBlockEntity workspace) {
		List<String> lines = new ArrayList<>();
		for (WorkspacePartData part : workspace.getPartsView()) {
			CompoundTag tag = part.toTag();
			String properties = tag.getCompound("Properties").isEmpty() ? "" : tag.getCompound("Properties").toString();
			CompoundTag data = part.getBlockEntityData();
			lines.add("part " + part.getId().toString().substring(0, 8) + " " + tag.getString("Block") + properties + " at " + ServerVerbs.text(part.getPosition())
				+ " rot " + ServerVerbs.text(part.getRotation()) + " scale " + ServerVerbs.text(part.getScale()) + (part.isVisible() ? "" : " hidden")
				+ (part.getBrightness() > 0 ? " light " + part.getBrightness() : "") + (part.getFolder().isBlank() ? "" : " folder \"" + part.getFolder() + "\"")
				+ (part.isBillboard() ? " billboard" : "") + (data.isEmpty() ? "" : " data " + data));
		}
		// A copy loaded from a tag lists the folders of its parts first: the set is what follows.
		lines.add("folders: " + workspace.getFoldersView().stream().sorted().toList());
		return lines;
	}

	private static Screen screen(Host host) {
		if (host.minecraft.screen == null) {
			throw new IllegalArgumentException("no screen open");
		}
		return host.minecraft.screen;
	}

	/**
	 * Moves the mouse to x y and draws a frame there, as the game does between two input events:
	 * the camera takes the player's eyes and the screen is rendered with the mouse there (hover state).
	 */
	static void pointAt(Host host, double x, double y) {
		Screen screen = screen(host);
		host.minecraft.gameRenderer.getMainCamera().setup(host.localPlayer);
		screen.render(new GuiGraphics(), (int) x, (int) y, 0.0F);
	}

	/** Holds down the modifier keys the word names (shift, ctrl, alt, joined by +); none for "". */
	static int[] hold(String word) {
		if (word.isEmpty()) {
			return new int[0];
		}
		String[] names = word.toLowerCase(Locale.ROOT).split("\\+");
		int[] keys = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			keys[i] = switch (names[i]) {
				case "shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
				case "ctrl" -> GLFW.GLFW_KEY_LEFT_CONTROL;
				case "alt" -> GLFW.GLFW_KEY_LEFT_ALT;
				default -> throw new IllegalArgumentException("not a modifier: " + names[i]);
			};
			InputConstants.setKeyDown(keys[i], true);
		}
		return keys;
	}

	static void release(int[] keys) {
		for (int key : keys) {
			InputConstants.setKeyDown(key, false);
		}
	}

	/**
	 * A press at the start, moves in even steps with a frame before each (each move reports the
	 * step since the last as the drag), and the release at the end.
	 */
	private static void drag(Host host, Console.Args args) {
		Screen screen = screen(host);
		double x1 = args.number(1);
		double y1 = args.number(2);
		double x2 = args.number(3);
		double y2 = args.number(4);
		int button = args.size() > 5 ? args.integer(5) : 0;
		String target = ClientVerbs.target(screen, x1, y1);
		int[] held = hold(args.word(6, ""));
		pointAt(host, x1, y1);
		boolean pressed = screen.mouseClicked(x1, y1, button);
		double x = x1;
		double y = y1;
		for (int step = 1; step <= DRAG_STEPS; step++) {
			double nextX = x1 + (x2 - x1) * step / DRAG_STEPS;
			double nextY = y1 + (y2 - y1) * step / DRAG_STEPS;
			screen.mouseDragged(nextX, nextY, button, nextX - x, nextY - y);
			x = nextX;
			y = nextY;
			pointAt(host, x, y);
		}
		screen.mouseReleased(x2, y2, button);
		release(held);
		Host.print("drag " + ServerVerbs.number(x1) + " " + ServerVerbs.number(y1) + " to " + ServerVerbs.number(x2) + " " + ServerVerbs.number(y2)
			+ " from " + target + (pressed ? "" : ": press not handled"));
	}
}
