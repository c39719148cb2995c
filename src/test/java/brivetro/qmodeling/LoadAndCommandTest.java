/*
 * Checks that loading registers the mod's blocks, items, block entity type, entity type, menu and
 * creative tab entries, then runs each /qmodeling subcommand through Console and compares the
 * exact replies. It also checks that a player below op level two can't reach the commands, and
 * that the maxima in WorkspaceRuntimeSettings reject non-finite and negative values. The maxima
 * are static and outlive a test, so every test that changes them restores the defaults in finally.
 */
package brivetro.qmodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import standin.Console;
import standin.Host;

import brivetro.qmodeling.registry.ModCreativeTabs;
import brivetro.qmodeling.server.WorkspaceRuntimeSettings;

/** Issue 2: the mod loads through the host, and its commands answer. */
class LoadAndCommandTest {
	/**
	 * Keeps only ids in the qmodeling namespace, so the counts below ignore vanilla and other
	 * mods' content.
	 */
	private static List<String> ids(Registry<?> registry) {
		List<String> ids = new ArrayList<>();
		registry.keySet().stream().filter(id -> id.getNamespace().equals("qmodeling")).forEach(id -> ids.add(id.getPath()));
		return ids;
	}

	@Test
	void loadingRegistersTheModsContent() {
		Host.get();
		// Eleven blocks are the four workspace blocks and seven outlines listed in the tab below;
		// the twelfth item is the workspace key.
		assertEquals(11, ids(BuiltInRegistries.BLOCK).size());
		assertEquals(12, ids(BuiltInRegistries.ITEM).size());
		assertEquals(List.of("workspace"), ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
		assertEquals(List.of("workspace_seat"), ids(BuiltInRegistries.ENTITY_TYPE));
		assertEquals(List.of("workspace"), ids(BuiltInRegistries.MENU));
		List<String> entries = ModCreativeTabs.MAIN.get().getDisplayItems().stream()
			.map(ItemStack::getItem).map(item -> BuiltInRegistries.ITEM.getKey(item).getPath()).toList();
		// The tab order is the four workspace blocks, then the outlines alphabetically, then the
		// key.
		assertEquals(List.of("workspace", "workspace_hatch", "workspace_door", "workspace_seat", "black_outline", "blue_outline",
			"green_outline", "light_blue_outline", "purple_outline", "red_outline", "yellow_outline", "workspace_key"), entries);
	}

	@Test
	void eachSubcommandAnswersItsQueryAndItsSetter() {
		Host.fresh();
		// Each pair is a command and its exact reply. The order matters: a setter changes what the
		// next query prints, so maxarmor set to 12.5 reads back as 12.5, and the integer 3 reads
		// back as 3.0. The toggles end on the values they started with.
		String[][] dialogue = {
			{"/qmodeling image", "[qModeling] image import is enabled"},
			{"/qmodeling image false", "[qModeling] image import is now disabled"},
			{"/qmodeling image true", "[qModeling] image import is now enabled"},
			{"/qmodeling workspace", "[qModeling] workspace editor is enabled for everyone"},
			{"/qmodeling workspace false", "[qModeling] workspace editor is now disabled for regular players (OP only)"},
			{"/qmodeling workspace true", "[qModeling] workspace editor is now enabled for everyone"},
			{"/qmodeling armor", "[qModeling] CBC armor is enabled"},
			{"/qmodeling armor false", "[qModeling] CBC armor is now disabled"},
			{"/qmodeling armor true", "[qModeling] CBC armor is now enabled"},
			{"/qmodeling collisionvs2", "[qModeling] VS2 workspace collision now follows the workspace block collision mode automatically"},
			{"/qmodeling collisionvs2 false", "[qModeling] VS2 workspace collision now follows the workspace block collision mode automatically"},
			{"/qmodeling seatpos", "[qModeling] seat position editing in survival is disabled"},
			{"/qmodeling seatpos true", "[qModeling] seat position editing in survival is now enabled"},
			{"/qmodeling seatpos false", "[qModeling] seat position editing in survival is now disabled"},
			{"/qmodeling cbc maxarmor 12.5", "[qModeling] cbc maxarmor set to 12.5"},
			{"/qmodeling cbc maxtoughness 3", "[qModeling] cbc maxtoughness set to 3.0"},
			{"/qmodeling cbc maxhardness 4", "[qModeling] cbc maxhardness set to 4.0"},
			{"/qmodeling cbc maxblastresistance 7", "[qModeling] cbc maxblastresistance set to 7.0"},
			{"/qmodeling cbc maxarmor", "[qModeling] maxarmor = 12.5"},
			{"/qmodeling cbc maxtoughness", "[qModeling] maxtoughness = 3.0"},
			{"/qmodeling cbc maxhardness", "[qModeling] maxhardness = 4.0"},
			{"/qmodeling cbc maxblastresistance", "[qModeling] maxblastresistance = 7.0"},
			{"/qmodeling cbc", "[qModeling] CBC limits -> armor=12.5, toughness=3.0, hardness=4.0, blastresistance=7.0"},
		};
		// The loop stops at the first mismatch, so the finally resets the four maxima whichever
		// step failed.
		try {
			for (String[] step : dialogue) {
				assertEquals(step[1], Console.run(step[0]), step[0]);
			}
		} finally {
			WorkspaceRuntimeSettings.setMaxCbcArmor(WorkspaceRuntimeSettings.DEFAULT_CBC_ARMOR);
			WorkspaceRuntimeSettings.setMaxCbcToughness(WorkspaceRuntimeSettings.DEFAULT_CBC_TOUGHNESS);
			WorkspaceRuntimeSettings.setMaxCbcHardness(WorkspaceRuntimeSettings.DEFAULT_CBC_HARDNESS);
			WorkspaceRuntimeSettings.setMaxBlastResistance(WorkspaceRuntimeSettings.DEFAULT_BLOCK_BLAST_RESISTANCE);
		}
	}

	@Test
	void aPlayerBelowLevelTwoIsRefused() {
		Host.fresh();
		Console.run("op off");
		// With op off the subcommands can't be reached, and the parser answers as it does for an
		// unknown command rather than with a permission message.
		assertTrue(Console.run("/qmodeling cbc").startsWith("Unknown or incomplete command"));
		assertTrue(Console.run("/qmodeling image false").startsWith("Unknown or incomplete command"));
		Console.run("op on");
		// After op on, the same query answers again.
		assertEquals("[qModeling] image import is enabled", Console.run("/qmodeling image"));
	}

	@Test
	void maximaStayFiniteAndNonNegativeAndClampFallsBackOnNonFinite() {
		try {
			// A NaN maximum is refused and the armor maximum falls back to its default.
			WorkspaceRuntimeSettings.setMaxCbcArmor(Double.NaN);
			assertEquals(WorkspaceRuntimeSettings.DEFAULT_CBC_ARMOR, WorkspaceRuntimeSettings.getMaxCbcArmor());
			// A negative maximum is raised to 0, and clamping 1 against that 0 maximum gives 0.
			WorkspaceRuntimeSettings.setMaxCbcToughness(-3.0D);
			assertEquals(0.0D, WorkspaceRuntimeSettings.getMaxCbcToughness());
			assertEquals(0.0D, WorkspaceRuntimeSettings.clampCbcToughness(1.0D));
			// 80 is cut to 50 under the armor maximum left after the NaN set, and -3 is raised to
			// 0.
			assertEquals(50.0D, WorkspaceRuntimeSettings.clampCbcArmor(80.0D));
			assertEquals(0.0D, WorkspaceRuntimeSettings.clampCbcArmor(-3.0D));
			// Non-finite inputs to a clamp return the default, not the current maximum.
			assertEquals(WorkspaceRuntimeSettings.DEFAULT_CBC_HARDNESS, WorkspaceRuntimeSettings.clampCbcHardness(Double.POSITIVE_INFINITY));
			assertEquals(WorkspaceRuntimeSettings.DEFAULT_BLOCK_BLAST_RESISTANCE, WorkspaceRuntimeSettings.clampBlastResistance(Double.NaN));
		} finally {
			// Only toughness is reset: the NaN set left armor at its default already.
			WorkspaceRuntimeSettings.setMaxCbcToughness(WorkspaceRuntimeSettings.DEFAULT_CBC_TOUGHNESS);
		}
	}
}
