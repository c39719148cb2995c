/*
 * Drives each editor job the way a player would: console commands click, drag, scroll and type on
 * the open WorkspaceScreen, and a game tick lets the server's answer reach the client. Before
 * every test a fresh world is made, a workspace is placed and its editor is opened, so no parts,
 * folders or history carry over. Assertions read the server's block entity, mostly through
 * Editor.parts, which first checks that the client copy holds the same parts and folders. Two of
 * the tests touch the shared UI tuning file.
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
import static brivetro.qmodeling.client.screen.Editor.server;
import static brivetro.qmodeling.client.screen.Editor.typeInto;
import static brivetro.qmodeling.client.screen.Editor.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceRedstoneMode;
import brivetro.qmodeling.block.entity.WorkspaceRedstoneSide;
import brivetro.qmodeling.client.WorkspaceUiTuning;
import brivetro.qmodeling.client.widget.SteppedSlider;
import brivetro.qmodeling.client.widget.StyledEditBox;
import brivetro.qmodeling.session.WorkspaceSessionManager;

/**
 * Issue 5: each editor job from the screen's own widgets and keys, through the real packets; the
 * server's workspace changes and the client copy the editor reads follows (Editor.parts checks).
 */
class EditorJobsTest {
	/**
	 * Replaced before every test; used to reach the screen, the player and the clipboard.
	 */
	private Host host;

	@BeforeEach
	void openEditor() {
		host = Editor.open();
	}

	@Test
	void partsAreAddedFromTheOffHandSelectedInTheListAndRemoved() {
		// Each add puts the block in the off hand and presses "+", so the list keeps the order the
		// blocks were added in.
		for (String block : List.of("stone", "glass", "oak_log", "oak_stairs")) {
			add(block);
		}
		assertEquals(List.of("stone", "glass", "oak_log", "oak_stairs"), blocks());
		select("minecraft:stone", "");
		// Shift from stone to oak_log selects the range stone, glass, oak_log, and "-" removes all
		// three.
		select("minecraft:oak_log", "shift");
		click("-");
		assertEquals(List.of("oak_stairs"), blocks(), "shift selects the range");

		add("stone");
		add("glass");
		select("minecraft:oak_stairs", "");
		// After the two adds the list is oak_stairs, stone, glass; ctrl adds glass to the stairs
		// so both go.
		select("minecraft:glass", "ctrl");
		click("-");
		assertEquals(List.of("stone"), blocks(), "ctrl adds one part");

		add("glass");
		click("ALL");
		click("-");
		assertEquals(List.of(), blocks());
	}

	@Test
	void slidersTheirButtonsAndTheNumberBoxesMoveRotateAndScale() {
		add("stone");
		select("minecraft:stone", "");
		// The first slider is Pos X; the drag starts at its centre and ends 20 pixels to the
		// right.
		SteppedSlider posX = widget(SteppedSlider.class, 0);
		act("drag " + at(posX) + " " + (posX.getX() + posX.getWidth() / 2 + 20) + " " + (posX.getY() + 10));
		assertTrue(part(0).getPosition().x > 0.0D);
		// The slider counts pixels and the part stores blocks, so the slider value over 16 must
		// equal the stored X.
		assertEquals(posX.getCurrentValue() / 16.0D, part(0).getPosition().x, 1.0E-9, "the slider shows pixels");
		// The fifth slider (index 4) is Rot Y; its "+" steps one degree.
		act("click " + at(beside(widget(SteppedSlider.class, 4), "+")));
		assertEquals(new Vec3(0.0D, 1.0D, 0.0D), part(0).getRotation(), "+ turns Rot Y a degree");

		// Two clicks step the mode button past Normal and Fine; the box indexes below are counted
		// in the mode that follows.
		click("Mode: Normal");
		click("Mode: Fine");
		// The number boxes follow the name, colour and ten slider value boxes: position from 12,
		// rotation from 15, scale from 18; positions are in pixels.
		typeInto(widget(StyledEditBox.class, 12), "8");
		// Box 16 is rotation Y (X at 15, Z at 17); box 20 is scale Z (X at 18, Y at 19).
		typeInto(widget(StyledEditBox.class, 16), "45");
		typeInto(widget(StyledEditBox.class, 20), "2");
		// "8" pixels in box 12 becomes 8 / 16 = 0.5 blocks of X once applied.
		click("Apply");
		assertEquals(new Vec3(0.5D, 0.0D, 0.0D), part(0).getPosition());
		assertEquals(new Vec3(0.0D, 45.0D, 0.0D), part(0).getRotation());
		assertEquals(new Vec3(1.0D, 1.0D, 2.0D), part(0).getScale());
	}

	@Test
	void theGizmoAndTheQuickKeysMoveRotateAndScaleAndEscapeReverts() {
		add("stone");
		select("minecraft:stone", "");
		// The move gizmo's Y handle ends 1.05 above the part's centre (0.5 1.5 4.5), seen from the
		// player's eyes at 0.5 1.62 0.5 looking south with a 70 degree field of view.
		double focal = 240.0D / Math.tan(Math.toRadians(35.0D));
		long handleY = Math.round(240.0D - (1.5D + 1.05D - 1.62D) / 4.0D * focal);
		// Drags 40 pixels straight up from the handle tip.
		act("drag 427 " + handleY + " 427 " + (handleY - 40));
		assertTrue(part(0).getPosition().y > 0.25D, "dragged up: " + part(0).getPosition());
		// X stays exactly 0, so the Y handle moved the part along Y alone.
		assertEquals(0.0D, part(0).getPosition().x);

		// Keystrokes go in without ticks between them. "v x 4 enter" moves four pixels along X,
		// and "r y" starts a Y turn that the typed 90 and enter finish.
		for (String key : List.of("v", "x", "4", "enter", "r", "y")) {
			run("key " + key);
		}
		act("type 90");
		act("key enter");
		assertEquals(0.25D, part(0).getPosition().x, "V X 4: four pixels along X");
		assertEquals(new Vec3(0.0D, 90.0D, 0.0D), part(0).getRotation());
		for (String key : List.of("s", "z", "3")) {
			run("key " + key);
		}
		// "s z 3" sets scale Z to 3 without enter, and the server copy already holds it before the
		// escape below.
		assertEquals(new Vec3(1.0D, 1.0D, 3.0D), part(0).getScale());
		act("key escape");
		assertEquals(new Vec3(1.0D, 1.0D, 1.0D), part(0).getScale(), "escape reverts the axis");
		assertTrue(host.minecraft.screen instanceof WorkspaceScreen, "and leaves the editor open");
	}

	@Test
	void mirrorRotateModelVisibilityPropertyRowsBillboardAndLight() {
		add("oak_stairs");
		select("minecraft:oak_stairs", "");
		// The third slider is Pos Z; "+" sets Z to 1/16. Mirroring along Z flips it to -1/16 and
		// the stairs from north to south. The Pos Y "+" after it then gives (0, 1/16, -1/16).
		act("click " + at(beside(widget(SteppedSlider.class, 2), "+")));
		click("Z");
		assertEquals("south", part(0).toTag().getCompound("Properties").getString("facing"), "mirrored along Z");
		act("click " + at(beside(widget(SteppedSlider.class, 1), "+")));
		assertEquals(new Vec3(0.0D, 0.0625D, -0.0625D), part(0).getPosition(), "the next edit starts from the mirrored values");
		click("\u2190");
		assertEquals(new Vec3(0.0D, 90.0D, 0.0D), part(0).getRotation(), "the model turned a quarter");
		click("\u25ce");
		assertFalse(part(0).isVisible());
		// The property row "+" cycles facing from south to west.
		act("click " + at(beside(widget("facing: south", 0), "+")));
		assertEquals("west", part(0).toTag().getCompound("Properties").getString("facing"));
		click("Billboard: Off");
		assertTrue(part(0).isBillboard());

		click("Mode: Normal");
		click("Mode: Fine");
		// The tenth slider is light; dragging to its right edge sets the top brightness, 15.
		SteppedSlider light = widget(SteppedSlider.class, 9);
		act("drag " + at(light) + " " + (light.getX() + light.getWidth()) + " " + (light.getY() + 10));
		assertEquals(15, part(0).getBrightness());
	}

	@Test
	void replaceDuplicateUndoAndRedo() {
		add("stone");
		select("minecraft:stone", "");
		run("give minecraft:glass off");
		// The swap button puts the off-hand glass in place of the selected stone.
		click("\u21c4");
		assertEquals(List.of("glass"), blocks());
		act("key ctrl+d");
		assertEquals(List.of("glass", "glass"), blocks());

		// Both rows read "minecraft:glass"; row() takes the first match.
		select("minecraft:glass", "");
		AbstractWidget plusX = beside(widget(SteppedSlider.class, 0), "+");
		act("click " + at(plusX));
		act("click " + at(plusX));
		// Each "+" adds 1/16: 0.0625 then 0.125. Ctrl+Z and the "‹" button each step back one, to
		// 0.0625 and then 0. "›" and ctrl+Y step forward again to 0.125.
		assertEquals(0.125D, part(0).getPosition().x, "two pixels");
		act("key ctrl+z");
		assertEquals(0.0625D, part(0).getPosition().x);
		click("\u2039");
		assertEquals(0.0D, part(0).getPosition().x);
		click("\u203a");
		act("key ctrl+y");
		assertEquals(0.125D, part(0).getPosition().x);
	}

	@Test
	void aTextPartIsAddedFromTheNameBoxThenEditedColouredAndStyled() {
		// The first edit box is the name box; "T" makes a text part from what it holds.
		AbstractWidget nameBox = widget(StyledEditBox.class, 0);
		typeInto(nameBox, "Hello");
		click("T");
		// The part stores its text as a JSON component string, which text() parses.
		assertEquals("Hello", text(0).get("text").getAsString());
		select("text: Hello", "");
		typeInto(nameBox, "Bye");
		act("key enter");
		assertEquals("Bye", text(0).get("text").getAsString());
		typeInto(widget("#RRGGBB", 0), "FF0000");
		click("TXT");
		// The typed FF0000 is stored lower-case with a leading "#".
		assertEquals("#ff0000", text(0).get("color").getAsString());
		// Each style button starts at Off and one click turns it on.
		for (String style : List.of("Bold: Off", "Italic: Off", "Underline: Off", "Strikethrough: Off")) {
			click(style);
		}
		JsonObject text = text(0);
		assertTrue(text.get("bold").getAsBoolean() && text.get("italic").getAsBoolean() && text.get("underlined").getAsBoolean()
			&& text.get("strikethrough").getAsBoolean(), text.toString());
	}

	@Test
	void anImagePartIsAddedFromAnHttpUrlAndTextThatIsNoUrlAddsNothing() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 4 x 4 PNG is served from the loopback address; port 0 lets the system pick a
		// free port, read back for the URL.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/red.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		try {
			String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/red.png";
			typeInto(widget(StyledEditBox.class, 0), url);
			click("I");
			assertEquals(url, part(0).getImageDisplayTag().getString("Url"));
			// The first render's output is thrown away; only the second frame is checked for a
			// texture under the url path.
			run("render");
			assertTrue(run("render").contains("entity_translucent[qmodeling:workspace/url/"), "drawn with the downloaded image");
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			images.stop(0);
		}
		typeInto(widget(StyledEditBox.class, 0), "not a url");
		run("clipboard no url either");
		// Neither the box nor the clipboard holds a URL, so the action bar explains and no part is
		// added.
		assertEquals("actionbar: No valid image URL in the input or clipboard", click("I").lines().findFirst().orElseThrow());
		assertEquals(1, parts().size());
	}

	@Test
	void foldersAreCreatedRenamedAndDeletedAndAPartIsDraggedIntoOne() {
		add("stone");
		// The second "+", beside the name box, makes a folder.
		String newFolder = at(widget("+", 1));
		// With the name box empty, the click leaves the folder list empty.
		act("click " + newFolder);
		assertEquals(List.of(), server().getFoldersView(), "an empty name box makes no folder");
		typeInto(widget(StyledEditBox.class, 0), "Group");
		act("click " + newFolder);
		assertEquals(List.of("Group"), server().getFoldersView());
		// Dropping the stone row on the folder row moves the part into that folder.
		act("drag " + row("minecraft:stone") + " " + row("Group"));
		assertEquals("Group", part(0).getFolder());

		// Clicks the folder row with mouse button 1, not the 0 that select uses.
		act("click " + row("Group") + " 1");
		typeInto(widget(StyledEditBox.class, 0), "Renamed");
		click("R");
		assertEquals(List.of("Renamed"), server().getFoldersView());
		assertEquals("Renamed", part(0).getFolder());
		// Deleting the folder returns its part to the root folder, "".
		click("x");
		assertEquals(List.of(), server().getFoldersView());
		assertEquals("", part(0).getFolder(), "the part goes back to the root");
	}

	@Test
	void partsAreCopiedAndPastedBackAlsoFromYuushyaJsonAndATextDisplayCommand() {
		add("oak_stairs");
		click("C");
		assertTrue(clipboard().contains("minecraft:oak_stairs"), clipboard());
		click("P");
		assertEquals(List.of("oak_stairs", "oak_stairs"), blocks());

		// The second Y exports; the first mirrors.
		assertTrue(act("click " + at(widget("Y", 1))).startsWith("actionbar: Yuushya JSON copied to clipboard"));
		assertTrue(clipboard().contains("\"Blocks\""), clipboard());
		click("ALL");
		click("-");
		click("P");
		assertEquals(List.of("oak_stairs", "oak_stairs"), blocks(), "back from the Yuushya JSON");

		// A block display carrying a text display passenger pastes as a part whose text tag is the
		// passenger's text.
		run("clipboard /summon block_display ~ ~ ~ {Passengers:[{id:\"minecraft:text_display\",text:'\"Hi\"'}]}");
		click("P");
		assertEquals("\"Hi\"", part(2).getTextDisplayTag().getString("Text"));
		run("clipboard /summon minecraft:text_display ~ ~1 ~ {text:'\"Hi\"'}");
		click("P");
		// A command that summons a text display directly adds exactly one part, the fourth.
		assertEquals(4, parts().size(), "the entity the command summons is the text display");
		assertEquals("\"Hi\"", part(3).getTextDisplayTag().getString("Text"));
	}

	@Test
	void theCodeEditorAppliesLiveAndOnCloseFindsAndReplacesSwitchesModeAndKeepsAWrongJsonOpen() {
		add("stone");
		click("Code");
		// The first "Find..." box holds the search and the second the replacement.
		typeInto(widget("Find...", 0), "minecraft:stone");
		typeInto(widget("Find...", 1), "minecraft:glass");
		click("Apply");
		// Right after Apply the server still has stone; the change lands only after the 250 ms
		// wait.
		assertEquals(List.of("stone"), blocks(), "live changes wait for a pause in typing");
		run("wait 250");
		assertEquals(List.of("glass"), blocks());

		click("Format: qModeling");
		// After the format switch the rendered code text holds the "Blocks" key.
		assertTrue(run("render").contains("text \"\"Blocks\"\""), "the text is Yuushya JSON now");
		// The code area is reached by clicking 60 pixels right of and below the replace box's
		// corner.
		String codeArea = (widget("Find...", 1).getX() + 60) + " " + (widget("Find...", 1).getY() + 60);
		run("click " + codeArea);
		run("key ctrl+a");
		run("type {\"Blocks\": broken");
		// Closing with broken JSON shows the action bar error and leaves the code editor open.
		assertEquals("actionbar: Invalid model JSON", click("X").lines().findFirst().orElseThrow());
		assertTrue(widget("Format: Yuushya", 0).visible, "the editor stays open");
		run("key ctrl+a");
		run("type {\"Blocks\":[{\"BlockState\":{\"Name\":\"minecraft:oak_log\"}}]}");
		click("X");
		assertEquals(List.of("oak_log"), blocks(), "applied on close");
		// The Code button shows again once the editor has closed.
		assertTrue(widget("Code", 0).visible);
	}

	@Test
	void theWorkspaceRowsSetCollisionCbcStatsAndRedstone() {
		// Sets the runtime armor maximum to 8, which the armor box must later respect.
		run("/qmodeling cbc maxarmor 8");
		click("Mode: Normal");
		click("Mode: Fine");
		// The settings panel shows five rows; the wheel over it moves a row a notch.
		String panel = at("Collision: None");
		click("Collision: None");
		// "show" prints the placed block's collision box; a full block spans 0 to 1.
		assertTrue(run("show 0 1 4").contains("collision: [0 0 0 -> 1 1 1]"));
		click("Collision: Full Block");
		act("scroll " + panel + " -8");
		// After scrolling, the slab half row switches to top, so collision starts at y 0.5.
		click("Slab Half: Bottom");
		assertTrue(run("show 0 1 4").contains("collision: [0 0.5 0 -> 1 1 1]"), "the top slab");

		// One row down the four stat boxes show, after the 24 boxes above them.
		act("scroll " + panel + " 7");
		// Box 24 is armor. 50 is held to the runtime maximum of 8.
		typeInto(widget(StyledEditBox.class, 24), "50");
		act("key enter");
		assertEquals(8.0D, server().getCbcArmor(), "held to the runtime maximum");
		act("click " + at(beside(widget("CBC Toughness", 0), "+")));
		assertEquals(1.0D, server().getCbcToughness());
		act("click " + at(beside(widget("Blast Resistance", 0), "+")));
		assertTrue(run("show 0 1 4").contains("explosion resistance: 1"));

		// One click moves the redstone mode from off to BINARY.
		click("Redstone: Off (Unpowered)");
		assertEquals(WorkspaceRedstoneMode.BINARY, server().getRedstoneModeSetting());
		act("scroll " + panel + " -2");
		click("Signal Side: All Sides (Level 0)");
		assertNotEquals(WorkspaceRedstoneSide.ALL, server().getRedstoneSignalSide());
		click("Editing: Model 1");
		assertEquals(1, server().getRedstoneEditingModelIndex());
		click("Redstone: Binary (Unpowered)");
		act("scroll " + panel + " -3");
		// The "+" beside "Max Level: 1" raises model 1's top level from 1 to 2, and the mode reads
		// LEVELS.
		act("click " + at(beside(widget("Max Level: 1", 0), "+")));
		assertEquals(WorkspaceRedstoneMode.LEVELS, server().getRedstoneModeSetting());
		assertEquals(2, server().getRedstoneLevelMax(1));
	}

	@Test
	void resizingTheRightPanelIsSavedAndEscapeClosesTheEditorAndEndsTheSession() throws Exception {
		// Resets before and after, because the drag below saves into the shared tuning file.
		WorkspaceUiTuning.reset();
		int width = WorkspaceUiTuning.rightPanelMinWidth();
		// The handle runs down the gap left of the right panel, around the screen's middle.
		int handleX = widget("\u2039", 0).getX() - 15;
		act("drag " + handleX + " 240 " + (handleX - 40) + " 240");
		assertTrue(WorkspaceUiTuning.rightPanelMinWidth() > width);
		assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("qmodeling-ui-lab.json"))
			.contains("\"rightPanelMinWidth\": " + WorkspaceUiTuning.rightPanelMinWidth()));

		// Editing puts the player in spectator; closing the screen ends the session and gives
		// survival back.
		assertEquals(GameType.SPECTATOR, host.player.gameMode.getGameModeForPlayer(), "editing in spectator");
		run("close");
		assertNull(host.minecraft.screen);
		assertNull(WorkspaceSessionManager.getSessionBlock(host.player.getUUID()), "finish ended the session");
		assertEquals(GameType.SURVIVAL, host.player.gameMode.getGameModeForPlayer());
		WorkspaceUiTuning.reset();
	}

	private String clipboard() {
		// Reads the client's system clipboard through the keyboard handler.
		return host.minecraft.keyboardHandler.getClipboard();
	}

	/** The JSON text of the n-th part, a text part. */
	private static JsonObject text(int index) {
		// The text part stores its text as a JSON component string; parsing it exposes text, color
		// and style flags.
		return JsonParser.parseString(part(index).getTextDisplayTag().getString("Text")).getAsJsonObject();
	}
}
