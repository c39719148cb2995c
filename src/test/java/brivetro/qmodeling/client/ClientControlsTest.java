/*
 * Drives the client through Console key and click commands. F8 opens the UI Lab, whose buttons
 * change a tuning value that is written to a config file and read again by a second Console
 * process on the same game folder. The seat keys nudge a seat's offset by a sixteenth of a block,
 * for a creative player or when seatpos is on. at finds a widget's centre on the open screen for
 * the click command, and press waits out the key limit before each key. Each test starts from a
 * fresh Host, and afterwards the screen is closed and op and seatpos are reset.
 */
package brivetro.qmodeling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.block.entity.WorkspaceBlockEntity;
import brivetro.qmodeling.client.screen.WorkspaceUiLabScreen;

/** Issue 4: the client's keys, the UI Lab (F8) and the seat keys, pressed through the host. */
class ClientControlsTest {
	private Host host;

	@BeforeEach
	void newWorld() {
		host = Host.fresh();
	}

	@AfterEach
	void closeScreenAndSwitches() {
		// Closing the screen and resetting op and seatpos here undoes what the seat test changes,
		// even when it fails.
		host.minecraft.setScreen(null);
		Console.run("op on");
		Console.run("/qmodeling seatpos false");
	}

	/** The centre of the n-th widget (from 0) whose message is the text, as click x y takes it. */
	private String at(String message, int n) {
		for (GuiEventListener child : host.minecraft.screen.children()) {
			// n counts down only on a matching widget, and the post-decrement makes n = 0 return
			// the first match and n = 1 the second.
			if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(message) && n-- == 0) {
				// The centre is the widget's left and top plus half its width and height.
				return (widget.getX() + widget.getWidth() / 2) + " " + (widget.getY() + widget.getHeight() / 2);
			}
		}
		throw new AssertionError("no widget " + message);
	}

	@Test
	void f8OpensTheUiLabWhoseButtonsSaveAValueThatARestartLoadsBack() throws Exception {
		// Reset first so the + click below starts from the default margin, not a value saved by an
		// earlier run.
		WorkspaceUiTuning.reset();
		Console.run("key f8");
		assertInstanceOf(WorkspaceUiLabScreen.class, host.minecraft.screen);
		// The first row is the outer margin (default 4).
		Console.run("click " + at("+", 0));
		Path config = FMLPaths.CONFIGDIR.get().resolve("qmodeling-ui-lab.json");
		// One + click raises the margin from 4 to 5, and the file holds it while the screen is
		// still open.
		assertTrue(Files.readString(config).contains("\"outerMargin\": 5"));
		Console.run("click " + at("Copy JSON", 0));
		// Copy JSON puts on the clipboard the same text that toJson builds.
		assertEquals(WorkspaceUiTuning.toJson(), host.minecraft.keyboardHandler.getClipboard());

		// A restart is a new host process on the same game folder.
		Process restarted = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dstandin.gamedir=" + FMLPaths.GAMEDIR.get(), "-cp", System.getProperty("java.class.path"), "standin.Console")
			.redirectErrorStream(true).start();
		// The click position comes from this screen, so the restarted screen's layout must match;
		// closing the stream ends the second process's input after its three commands.
		try (OutputStream input = restarted.getOutputStream()) {
			input.write(("key f8\nclick " + at("Copy JSON", 0) + "\nclipboard\n").getBytes(StandardCharsets.UTF_8));
		}
		// The output is read to the end before waiting, so the process can't stall on a full pipe;
		// redirectErrorStream merges error output into it.
		String output = new String(restarted.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(restarted.waitFor(60, TimeUnit.SECONDS));
		// The restarted process printed a clipboard holding margin 5, so it loaded the saved file.
		assertTrue(output.contains("\"outerMargin\": 5,"), output);
	}

	@Test
	void seatKeysMoveTheSeatASixteenthForACreativePlayerAndForOthersOnlyWithSeatpos() throws Exception {
		BlockPos pos = new BlockPos(4, 1, 0);
		Console.run("give qmodeling:workspace_seat");
		Console.run("place 4 1 0");
		Console.run("give minecraft:stone");
		// Creative mode lets the seat keys work without the seatpos switch.
		Console.run("gamemode creative");
		Console.run("use 4 1 0");
		WorkspaceBlockEntity seat = (WorkspaceBlockEntity) host.serverLevel.getBlockEntity(pos);
		press("left");
		// Left moves x by -1/16, that is -0.0625.
		assertEquals(new Vec3(-0.0625D, 0.0D, 0.0D), seat.getSeatOffset());
		press("=");
		// = raises y by 0.0625.
		assertEquals(new Vec3(-0.0625D, 0.0625D, 0.0D), seat.getSeatOffset());

		Console.run("gamemode survival");
		Console.run("op off");
		press("up");
		// In survival, without operator status and with seatpos off, up changes nothing.
		assertEquals(new Vec3(-0.0625D, 0.0625D, 0.0D), seat.getSeatOffset());
		Console.run("op on");
		// seatpos is switched on while an operator, then op is dropped again, so the next press
		// depends on the switch alone; up now adds 0.0625 to z.
		Console.run("/qmodeling seatpos true");
		Console.run("op off");
		press("up");
		assertEquals(new Vec3(-0.0625D, 0.0625D, 0.0625D), seat.getSeatOffset());
	}

	/** Held keys send at most one adjustment each 100 ms, so each press waits that long first. */
	private static void press(String key) throws InterruptedException {
		// 110 ms is just over the 100 ms limit, so the throttle never swallows the key.
		Thread.sleep(110L);
		Console.run("key " + key);
	}
}
