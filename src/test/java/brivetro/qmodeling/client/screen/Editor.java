package brivetro.qmodeling.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.block.entity.WorkspacePartData;

/** The editor as a player drives it through the host: widgets found by what they show, clicked at their centre. */
final class Editor {
	static final BlockPos POS = new BlockPos(0, 1, 4);

	private Editor() {
	}

	/** A fresh world with a workspace four blocks in front of the player, its editor opened with the key. */
	static Host open() {
		Host host = Host.fresh();
		Console.run("give qmodeling:workspace");
		Console.run("place 0 1 4");
		Console.run("give qmodeling:workspace_key");
		Console.run("use 0 1 4");
		return host;
	}

	static String run(String line) {
		return Console.run(line);
	}

	/** Runs the line, then a game tick, so the editor reads back what the server did. */
	static String act(String line) {
		String output = Console.run(line);
		Console.run("tick");
		return output;
	}

	/** The n-th (from 0) visible widget showing the message. */
	static AbstractWidget widget(String message, int n) {
		for (GuiEventListener child : Host.get().minecraft.screen.children()) {
			if (child instanceof AbstractWidget widget && widget.visible && widget.getMessage().getString().equals(message) && n-- == 0) {
				return widget;
			}
		}
		throw new AssertionError("no widget " + message);
	}

	/** The n-th widget of the type, visible or not, in the order the editor built them. */
	static <T extends AbstractWidget> T widget(Class<T> type, int n) {
		for (GuiEventListener child : Host.get().minecraft.screen.children()) {
			if (type.isInstance(child) && n-- == 0) {
				return type.cast(child);
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + n);
	}

	static String at(AbstractWidget widget) {
		return (widget.getX() + widget.getWidth() / 2) + " " + (widget.getY() + widget.getHeight() / 2);
	}

	static String at(String message) {
		return at(widget(message, 0));
	}

	/** Clicks the first visible widget showing the message, then ticks. */
	static String click(String message) {
		return act("click " + at(message));
	}

	/** The centre of the part list's row whose label is the text. */
	static String row(String label) {
		for (GuiEventListener child : Host.get().minecraft.screen.children()) {
			if (child instanceof ObjectSelectionList<?> list) {
				for (int i = 0; i < list.children().size(); i++) {
					if (list.children().get(i).getNarration().getString().equals(label)) {
						return (list.getRowLeft() + 20) + " " + (list.getRowTop(i) + list.itemHeight() / 2);
					}
				}
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** The visible widget showing the message on the same row as the widget (a slider's - and +). */
	static AbstractWidget beside(AbstractWidget widget, String message) {
		for (GuiEventListener child : Host.get().minecraft.screen.children()) {
			if (child instanceof AbstractWidget other && other.getY() == widget.getY() && other.visible && other.getMessage().getString().equals(message)) {
				return other;
			}
		}
		throw new AssertionError("no " + message + " beside " + widget.getMessage().getString());
	}

	/** Clicks the box, selects all it holds and types the text over it. */
	static void typeInto(AbstractWidget box, String text) {
		run("click " + at(box));
		run("key ctrl+a");
		run("type " + text);
	}

	/** Clicks the part list's row with the label, with the modifier keys held (shift, ctrl or ""), then ticks. */
	static void select(String label, String modifiers) {
		act("click " + row(label) + " 0 " + modifiers);
	}

	/** Puts the block in the off hand and presses "+" (add from off hand). */
	static void add(String block) {
		run("give minecraft:" + block + " off");
		click("+");
	}

	static WorkspaceBlockEntity server() {
		return (WorkspaceBlockEntity) Host.get().serverLevel.getBlockEntity(POS);
	}

	/** The server's parts, after checking that the client copy the editor reads holds the same. */
	static List<WorkspacePartData> parts() {
		WorkspaceBlockEntity client = (WorkspaceBlockEntity) Host.get().clientLevel.getBlockEntity(POS);
		assertEquals(tags(server().getPartsView()), tags(client.getPartsView()), "the client copy follows the server");
		// A loaded copy lists the folders of its parts first, so only the set is the same.
		assertEquals(Set.copyOf(server().getFoldersView()), Set.copyOf(client.getFoldersView()), "the client copy has the server's folders");
		return server().getPartsView();
	}

	static List<String> blocks() {
		return parts().stream().map(part -> BuiltInRegistries.BLOCK.getKey(part.getBlockState().getBlock()).getPath()).toList();
	}

	static WorkspacePartData part(int index) {
		return parts().get(index);
	}

	private static List<CompoundTag> tags(List<WorkspacePartData> parts) {
		return parts.stream().map(WorkspacePartData::toTag).toList();
	}
}
