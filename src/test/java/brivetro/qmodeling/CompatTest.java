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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesProvider;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.compat.CbcCompat;
import brivetro.qmodeling.network.WorkspaceActionPacket;

/** Issue 7: the compat code on the stand-ins of the other mods, and with those mods left out. */
class CompatTest {
	private static final BlockPos POS = new BlockPos(2, 1, 2);
	private static final String VS2_TEXT = "[qModeling] VS2 workspace collision now follows the workspace block collision mode automatically";
	private Host host;

	@BeforeEach
	void newWorld() {
		host = Host.fresh();
	}

	/** A workspace at POS with its editor open, as the key's right-click opens it. */
	private void openWorkspace() {
		Console.run("give qmodeling:workspace");
		Console.run("place 2 1 2");
		Console.run("give qmodeling:workspace_key");
		Console.run("use 2 1 2");
	}

	private void send(String action, String key, double value) {
		CompoundTag payload = new CompoundTag();
		payload.putString(WorkspaceActionPacket.ACTION, action);
		payload.putDouble(key, value);
		PacketDistributor.sendToServer(new WorkspaceActionPacket(POS, payload));
		host.sync();
	}

	/** A world folder holding the override pack and another pack. */
	private static Path worldWithPacks() throws IOException {
		Path world = Files.createTempDirectory("qmodeling-world");
		Files.createDirectories(world.resolve("datapacks/qmodeling_vs2_collision_override/data/qmodeling"));
		Files.writeString(world.resolve("datapacks/qmodeling_vs2_collision_override/pack.mcmeta"), "{}");
		Files.createDirectories(world.resolve("datapacks/other"));
		return world;
	}

	@Test
	void cbcAsksTheRegisteredProviderForTheWorkspaceArmor() {
		assertEquals("qmodeling:workspace: qmodeling-cbc-serializer\nqmodeling:workspace_hatch: qmodeling-cbc-serializer\n"
			+ "qmodeling:workspace_door: qmodeling-cbc-serializer\nqmodeling:workspace_seat: qmodeling-cbc-serializer", Console.run("cbcarmor"));
		openWorkspace();
		send(WorkspaceActionPacket.CBC_ARMOR, "Armor", 4.0D);
		send(WorkspaceActionPacket.CBC_HARDNESS, "Hardness", 3.0D);
		assertEquals("qmodeling:workspace at 2 1 2: hardness 3, toughness 4, contains [Block{qmodeling:workspace}[collision_mode=none]]",
			Console.run("cbcarmor 2 1 2"));
		try {
			Console.run("/qmodeling armor false");
			assertTrue(Console.run("cbcarmor 2 1 2").contains("hardness 0.01, toughness 0.01,"));
		} finally {
			CbcCompat.setArmorEnabled(true);
		}
	}

	@Test
	void theProviderNeverAnswersBelowItsFloor() {
		openWorkspace();
		assertTrue(Console.run("cbcarmor 2 1 2").contains("hardness 0.01, toughness 0.01,"));
		send(WorkspaceActionPacket.CBC_HARDNESS, "Hardness", 0.005D);
		assertTrue(Console.run("cbcarmor 2 1 2").contains("hardness 0.01,"));
		// Bad argument shapes: no level, no position, a position without a workspace, no state.
		BlockState state = host.serverLevel.getBlockState(POS);
		BlockArmorPropertiesProvider provider = BlockArmorPropertiesHandler.getProperties(state);
		assertEquals(0.01D, provider.hardness(null, state, POS));
		assertEquals(0.01D, provider.toughness(host.serverLevel, state, null));
		assertEquals(0.01D, provider.hardness(host.serverLevel, state, POS.above()));
		assertEquals(List.of(), provider.containedBlockStates(host.serverLevel, null, POS));
	}

	@Test
	void theVs2OverridePackGoesAtServerStart() throws IOException {
		Path world = worldWithPacks();
		System.setProperty("standin.world", world.toString());
		try {
			Host.fresh();
		} finally {
			System.clearProperty("standin.world");
		}
		assertFalse(Files.exists(world.resolve("datapacks/qmodeling_vs2_collision_override")));
		assertTrue(Files.isDirectory(world.resolve("datapacks/other")));
	}

	/** The console started with --without-compat, in its own game. */
	@Test
	void withoutTheModsTheFallBacksRunAndNothingFails() throws Exception {
		Path world = worldWithPacks();
		Process console = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Dstandin.world=" + world, "-cp", System.getProperty("java.class.path"), "standin.Console", "--without-compat")
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try (Writer input = new OutputStreamWriter(console.getOutputStream(), StandardCharsets.UTF_8)) {
			input.write("cbcarmor\ngive qmodeling:workspace\nplace 2 1 2\ncbcarmor 2 1 2\n/qmodeling collisionvs2\n");
		}
		List<String> lines = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
		assertTrue(console.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, console.exitValue());
		assertEquals(List.of("no armor serializers registered", "main hand: 1 qmodeling:workspace",
			"placed Block{qmodeling:workspace}[collision_mode=none] at 2 1 2", "qmodeling:workspace at 2 1 2: no armor properties registered",
			VS2_TEXT + " (VS2 not loaded)"), lines);
		assertFalse(Files.exists(world.resolve("datapacks/qmodeling_vs2_collision_override")));
	}
}
