/*
 * Checks the compat layer in a host world: the CBC armor provider registered for the workspace
 * blocks and its 0.01 floor, deletion of the VS2 collision override datapack at server start, and
 * copycat model data in rendering. The last test runs the same flows in a separate JVM started
 * with --without-compat, where each fall-back reply must appear and no line may report an error.
 * Static switches such as CbcCompat's armor flag outlive a test, so a test that flips one restores
 * it in finally.
 */
package brivetro.qmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.compat.CbcCompat;

/** Issue 7: the compat code on the stand-ins of the other mods, and with those mods left out. */
class CompatTest {
	/**
	 * Matches the "2 1 2" in the command strings, so console commands and direct provider calls
	 * reach the same block.
	 */
	private static final BlockPos POS = new BlockPos(2, 1, 2);
	/** A bright copycat part: stone with an oak log material, drawn by the renderer and lit through the world coordinates. */
	private static final String SET_COPYCAT = "packet 2 1 2 {Action:\"set_model\",Reset:1b,Final:1b,"
		+ "Parts:[{Block:\"minecraft:stone\",Brightness:5,BlockEntityData:{Material:{Name:\"minecraft:oak_log\",Properties:{axis:\"x\"}}}}]}";
	/**
	 * The collisionvs2 reply; the out-of-process run expects it followed by " (VS2 not loaded)".
	 */
	private static final String VS2_TEXT = "[qModeling] VS2 workspace collision now follows the workspace block collision mode automatically";
	private Host host;

	@BeforeEach
	void newWorld() {
		// Each test takes its world from Host.fresh(), so the workspace at POS is placed anew
		// every time.
		host = Host.fresh();
	}

	/** A workspace at POS with its editor open, as the key's right-click opens it. */
	private void openWorkspace() {
		Console.run("give qmodeling:workspace");
		Console.run("place 2 1 2");
		Console.run("give qmodeling:workspace_key");
		// Using the block with the key opens the editor session that the packet actions below
		// need.
		Console.run("use 2 1 2");
	}

	/** A world folder holding the override pack and another pack. */
	private static Path worldWithPacks() throws IOException {
		Path world = Files.createTempDirectory("qmodeling-world");
		Files.createDirectories(world.resolve("datapacks/qmodeling_vs2_collision_override/data/qmodeling"));
		// The override pack gets a data folder and a pack.mcmeta, and "other" is a control pack
		// that must survive the deletion.
		Files.writeString(world.resolve("datapacks/qmodeling_vs2_collision_override/pack.mcmeta"), "{}");
		Files.createDirectories(world.resolve("datapacks/other"));
		return world;
	}

	@Test
	void cbcAsksTheRegisteredProviderForTheWorkspaceArmor() {
		// Before any workspace exists, the bare command lists the four workspace block ids, each
		// mapped to the mod's serializer name.
		assertEquals("qmodeling:workspace: qmodeling-cbc-serializer\nqmodeling:workspace_hatch: qmodeling-cbc-serializer\n"
			+ "qmodeling:workspace_door: qmodeling-cbc-serializer\nqmodeling:workspace_seat: qmodeling-cbc-serializer", Console.run("cbcarmor"));
		openWorkspace();
		Console.run("packet 2 1 2 {Action:\"cbc_armor\",Armor:4.0d}");
		Console.run("packet 2 1 2 {Action:\"cbc_hardness\",Hardness:3.0d}");
		// Armor 4 set by packet comes back as toughness 4, and the only contained state is the
		// workspace's own block state.
		assertEquals("qmodeling:workspace at 2 1 2: hardness 3, toughness 4, contains [Block{qmodeling:workspace}[collision_mode=none]]",
			Console.run("cbcarmor 2 1 2"));
		// The armor switch is static, so the finally restores it even when an assertion fails.
		try {
			Console.run("/qmodeling armor false");
			// With armor disabled the provider answers the 0.01 floor for both values, despite the
			// stored 3 and 4.
			assertTrue(Console.run("cbcarmor 2 1 2").contains("hardness 0.01, toughness 0.01,"));
		} finally {
			CbcCompat.setArmorEnabled(true);
		}
	}

	@Test
	void theProviderNeverAnswersBelowItsFloor() {
		openWorkspace();
		assertTrue(Console.run("cbcarmor 2 1 2").contains("hardness 0.01, toughness 0.01,"));
		// 0.005 is below the floor, so the next reply still reads 0.01.
		Console.run("packet 2 1 2 {Action:\"cbc_hardness\",Hardness:0.005d}");
		assertTrue(Console.run("cbcarmor 2 1 2").contains("hardness 0.01,"));
		// Bad argument shapes: no level, no position, a position without a workspace, no state.
		BlockState state = host.serverLevel.getBlockState(POS);
		// Each malformed call still yields the floor or an empty list rather than failing: null
		// level, null position, the empty block above the workspace, and a null state.
		BlockArmorPropertiesProvider provider = BlockArmorPropertiesHandler.getProperties(state);
		assertEquals(0.01D, provider.hardness(null, state, POS));
		assertEquals(0.01D, provider.toughness(host.serverLevel, state, null));
		assertEquals(0.01D, provider.hardness(host.serverLevel, state, POS.above()));
		assertEquals(List.of(), provider.containedBlockStates(host.serverLevel, null, POS));
	}

	@Test
	void theVs2OverridePackGoesAtServerStart() throws IOException {
		Path world = worldWithPacks();
		// The world folder goes in through a system property while the host starts; clearing it in
		// finally keeps later hosts off this folder.
		System.setProperty("standin.world", world.toString());
		try {
			Host.fresh();
		} finally {
			System.clearProperty("standin.world");
		}
		// Only the qmodeling override pack is deleted; the neighbouring pack is left in place.
		assertFalse(Files.exists(world.resolve("datapacks/qmodeling_vs2_collision_override")));
		assertTrue(Files.isDirectory(world.resolve("datapacks/other")));
	}

	@Test
	void aCopycatPartRendersWithTheModelDataOfTheCopycatsApi() {
		openWorkspace();
		Console.run(SET_COPYCAT);
		// The part is drawn at the block centre 2.50 1.50 2.50, with the oak log material state
		// passed as its model data.
		assertTrue(Console.run("render").contains("  block minecraft:stone at 2.50 1.50 2.50 with model data [Block{minecraft:oak_log}[axis=x]]"));
	}

	/** The console started with --without-compat, in its own game. */
	@Test
	void withoutTheModsTheFallBacksRunAndNothingFails() throws Exception {
		Path world = worldWithPacks();
		// Starts Console's main in a new JVM with this test's classpath and the world as working
		// directory, so nothing loaded in the test's own JVM reaches this run.
		Process console = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dstandin.world=" + world, "-cp", System.getProperty("java.class.path"), "standin.Console", "--without-compat")
			.directory(world.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing the writer ends the console's input; the trailing empty string gives the last
		// command its newline.
		try (Writer input = new OutputStreamWriter(console.getOutputStream(), StandardCharsets.UTF_8)) {
			input.write(String.join("\n", "cbcarmor", "give qmodeling:workspace", "place 2 1 2", "give qmodeling:workspace_key", "use 2 1 2",
				SET_COPYCAT, "cbcarmor 2 1 2", "/qmodeling collisionvs2", "render", ""));
		}
		// Output is read to its end before waiting, so a full pipe can't stall the child while
		// waitFor blocks.
		List<String> lines = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		assertTrue(console.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, console.exitValue());
		// Each fall-back must show: no serializers, no armor properties, the VS2 text with its
		// suffix, and the copycat part rendered without model data.
		assertTrue(lines.containsAll(List.of("no armor serializers registered", "qmodeling:workspace at 2 1 2: no armor properties registered",
			VS2_TEXT + " (VS2 not loaded)", "  block minecraft:stone at 2.50 1.50 2.50")), String.join("\n", lines));
		// Standard error is inherited rather than captured, so this check covers only standard
		// output lines.
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("error")), String.join("\n", lines));
		// The override pack is deleted even without VS2 loaded.
		assertFalse(Files.exists(world.resolve("datapacks/qmodeling_vs2_collision_override")));
	}
}
