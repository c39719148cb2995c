/*
 * Drives an opened editor through the Editor helpers' clicks, keys, typing, drags and clipboard,
 * then checks the workspace's block names and positions. Each test starts from the editor opened
 * in openEditor, whose Host foldToggle reads to find the list on the current screen. The cases
 * cover shift-click ranges in list order and past a folded folder, an 80-transform undo history,
 * quick numeric entry, and a 150-part paste and code edit sent in chunks.
 */
package brivetro.qmodeling.client.screen;

import static brivetro.qmodeling.client.screen.Editor.act;
import static brivetro.qmodeling.client.screen.Editor.add;
import static brivetro.qmodeling.client.screen.Editor.at;
import static brivetro.qmodeling.client.screen.Editor.beside;
import static brivetro.qmodeling.client.screen.Editor.blocks;
import static brivetro.qmodeling.client.screen.Editor.click;
import static brivetro.qmodeling.client.screen.Editor.part;
import static brivetro.qmodeling.client.screen.Editor.parts;
import static brivetro.qmodeling.client.screen.Editor.row;
import static brivetro.qmodeling.client.screen.Editor.run;
import static brivetro.qmodeling.client.screen.Editor.select;
import static brivetro.qmodeling.client.screen.Editor.typeInto;
import static brivetro.qmodeling.client.screen.Editor.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspacePartData;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledEditBox;

/** Issue 5: the rules the editor's jobs rest on, through its widgets and keys. */
class EditorRulesTest {
	private Host host;

	@BeforeEach
	void openEditor() {
		host = Editor.open();
	}

	@Test
	void aShiftRangeFollowsTheListAndAHiddenAnchorSelectsOnlyTheClickedPart() {
		add("stone");
		add("oak_log");
		add("glass");
		intoNewFolder("minecraft:oak_log", "F");
		// The list shows stone, glass, then folder F with oak_log, though oak_log came second.
		select("minecraft:stone", "");
		// From the stone anchor, this shift-click spans stone, glass and oak_log in list order; by
		// order of adding, glass would be left out and would survive the removal.
		select("minecraft:oak_log", "shift");
		click("-");
		assertEquals(List.of(), blocks());

		add("stone");
		add("oak_log");
		intoNewFolder("minecraft:oak_log", "G");
		select("minecraft:oak_log", "");
		// Folding G hides the anchor: the shift-click then selects the stone alone.
		act("click " + foldToggle("G"));
		select("minecraft:stone", "shift");
		click("-");
		assertEquals(List.of("oak_log"), blocks());
	}

	@Test
	void undoKeepsTheLast80TransformsAndANewTransformDropsTheRedo() {
		add("stone");
		select("minecraft:stone", "");
		// Each click of the "+" beside the first stepped slider moves x by 1/16, so 81 clicks give
		// 81/16.
		String plusX = at(beside(widget(SteppedSlider.class, 0), "+"));
		for (int i = 0; i < 81; i++) {
			run("click " + plusX);
		}
		assertEquals(81 / 16.0D, part(0).getPosition().x);
		// After 81 undos x is 1/16, because only 80 steps were kept.
		for (int i = 0; i < 81; i++) {
			run("key ctrl+z");
		}
		assertEquals(1 / 16.0D, part(0).getPosition().x, "the first step fell out of the history");
		// Redo gives 2/16, and the new click gives 3/16 and drops the redo history, so the last
		// ctrl+y changes nothing.
		run("key ctrl+y");
		act("click " + plusX);
		run("key ctrl+y");
		assertEquals(3 / 16.0D, part(0).getPosition().x);
	}

	@Test
	void aQuickValueTakesOneLeadingMinusAndOneDot() {
		add("stone");
		select("minecraft:stone", "");
		for (String key : List.of("v", "x")) {
			run("key " + key);
		}
		// 1-2.5.3 loses its inner minus and second dot, giving 12.53; after key y, --4 gives -4 on
		// y. Values are in sixteenths, so y becomes -0.25.
		run("type 1-2.5.3");
		run("key y");
		run("type --4");
		act("key enter");
		assertEquals(12.53D / 16.0D, part(0).getPosition().x, 1.0E-9, "1-2.5.3 keeps 12.53");
		assertEquals(-0.25D, part(0).getPosition().y, "--4 keeps -4");
	}

	@Test
	void aLargePasteAndALargeModelArriveWholeInChunks() {
		StringBuilder json = new StringBuilder("{\"parts\":[");
		for (int i = 0; i < 150; i++) {
			json.append(i == 0 ? "" : ",").append("{\"nbt\":\"{Block:\\\"minecraft:stone\\\",Position:{X:").append(i).append(".0d,Y:0.0d,Z:0.0d}}\"}");
		}
		run("clipboard " + json.append("]}"));
		click("P");
		List<Double> xs = new ArrayList<>();
		for (WorkspacePartData part : parts()) {
			xs.add(part.getPosition().x);
		}
		// At 64 a packet, 150 parts come as 64, 64 and 22.
		assertEquals(150, xs.size(), "64 parts a packet");
		assertEquals(149.0D, xs.get(149));

		click("Code");
		typeInto(widget("Find...", 0), "minecraft:stone");
		typeInto(widget("Find...", 1), "minecraft:glass");
		click("Apply");
		click("X");
		assertEquals(150, blocks().stream().filter("glass"::equals).count(), "the first chunk resets, the last applies");
		assertEquals(149.0D, part(149).getPosition().x);

		click("Code");
		// This point, 60 pixels right of and below the second Find box, focuses whatever field
		// ctrl+a and the typed empty model then replace.
		run("click " + (widget("Find...", 1).getX() + 60) + " " + (widget("Find...", 1).getY() + 60));
		run("key ctrl+a");
		run("type {\"parts\":[]}");
		click("X");
		assertEquals(List.of(), blocks(), "an explicit empty model empties the workspace");
	}

	/** Types the name, presses the folder "+" and drags the part's row onto the new folder. */
	private void intoNewFolder(String label, String folder) {
		typeInto(widget(StyledEditBox.class, 0), folder);
		act("click " + at(widget("+", 1)));
		act("drag " + row(label) + " " + row(folder));
	}

	/** The fold mark at the right end of the folder's row. */
	private String foldToggle(String folder) {
		String[] centre = row(folder).split(" ");
		for (GuiEventListener child : host.minecraft.screen.children()) {
			if (child instanceof ObjectSelectionList<?> list) {
				// x is 4 pixels inside the row edge of the first selection list: a left of 100 and
				// a width of 200 give 296, and y is the folder row's centre.
				return (list.getRowLeft() + list.getRowWidth() - 4) + " " + centre[1];
			}
		}
		throw new AssertionError("no list");
	}

}
