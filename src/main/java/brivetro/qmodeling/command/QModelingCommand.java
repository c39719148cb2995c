/*
 * Adds the /qmodeling command tree, for sources with permission level 2, whenever
 * RegisterCommandsEvent fires on the game bus. Each subcommand reports a setting when given no
 * argument, or sets it from a boolean or a double of at least 0.0, leaving storage to
 * WorkspaceAccessController, CbcCompat or WorkspaceRuntimeSettings. Every handler answers with
 * sendSuccess and returns 1. Setters pass true so the reply may also go to other operators and the
 * server log, while status queries pass false. The cbc setters read the value back after storing
 * it, so the reply shows what the settings hold.
 */
package brivetro.qmodeling.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import brivetro.qmodeling.compat.CbcCompat;
import brivetro.qmodeling.compat.Vs2CollisionController;
import brivetro.qmodeling.server.WorkspaceAccessController;
import brivetro.qmodeling.server.WorkspaceRuntimeSettings;

/**
 * Static subscriber on the game event bus; the class holds only static handlers, so its
 * constructor is private.
 */
@EventBusSubscriber(modid = "qmodeling", bus = EventBusSubscriber.Bus.GAME)
public final class QModelingCommand {
    private QModelingCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The requires check sits on the root literal, so every branch below inherits the level 2
     * check. The five toggles share one shape, a name then an optional boolean, and the cbc branch
     * holds four limit literals whose value argument is refused below 0.0 before any handler runs.
     * Each show lambda reads its getter when the command executes, not when the tree is built.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("qmodeling")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("image")
                        .executes(context -> showImageStatus(context.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setImageEnabled(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("workspace")
                        .executes(context -> showWorkspaceStatus(context.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setWorkspaceEnabled(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("armor")
                        .executes(context -> showArmorStatus(context.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setArmorEnabled(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("collisionvs2")
                        .executes(context -> showVs2CollisionStatus(context.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setVs2CollisionEnabled(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("seatpos")
                        .executes(context -> showSeatPosStatus(context.getSource()))
                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                .executes(context -> setSeatPosEnabled(context.getSource(), BoolArgumentType.getBool(context, "enabled")))))
                .then(Commands.literal("cbc")
                        .executes(context -> showCbcLimitStatus(context.getSource()))
                        .then(Commands.literal("maxarmor")
                                .executes(context -> showCbcLimitSingle(context.getSource(), "maxarmor", WorkspaceRuntimeSettings.getMaxCbcArmor()))
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> setMaxCbcArmor(context.getSource(), DoubleArgumentType.getDouble(context, "value")))))
                        .then(Commands.literal("maxtoughness")
                                .executes(context -> showCbcLimitSingle(context.getSource(), "maxtoughness", WorkspaceRuntimeSettings.getMaxCbcToughness()))
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> setMaxCbcToughness(context.getSource(), DoubleArgumentType.getDouble(context, "value")))))
                        .then(Commands.literal("maxhardness")
                                .executes(context -> showCbcLimitSingle(context.getSource(), "maxhardness", WorkspaceRuntimeSettings.getMaxCbcHardness()))
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> setMaxCbcHardness(context.getSource(), DoubleArgumentType.getDouble(context, "value")))))
                        .then(Commands.literal("maxblastresistance")
                                .executes(context -> showCbcLimitSingle(context.getSource(), "maxblastresistance", WorkspaceRuntimeSettings.getMaxBlastResistance()))
                                .then(Commands.argument("value", DoubleArgumentType.doubleArg(0.0D))
                                        .executes(context -> setMaxBlastResistance(context.getSource(), DoubleArgumentType.getDouble(context, "value")))))));
    }

    /**
     * Passing false keeps the reply with the caller only.
     */
    private static int showImageStatus(CommandSourceStack source) {
        boolean enabled = WorkspaceAccessController.isImageEnabled();
        source.sendSuccess(() -> Component.literal("[qModeling] image import is " + (enabled ? "enabled" : "disabled")), false);
        return 1;
    }

    /**
     * Passing true lets the game echo the change to other operators and the log.
     */
    private static int setImageEnabled(CommandSourceStack source, boolean enabled) {
        WorkspaceAccessController.setImageEnabled(enabled);
        source.sendSuccess(() -> Component.literal("[qModeling] image import is now " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * The reply describes false as editor access for operators only.
     */
    private static int showWorkspaceStatus(CommandSourceStack source) {
        boolean enabled = WorkspaceAccessController.isWorkspaceEnabled();
        source.sendSuccess(() -> Component.literal("[qModeling] workspace editor is " + (enabled ? "enabled for everyone" : "disabled for regular players (OP only)")), false);
        return 1;
    }

    private static int setWorkspaceEnabled(CommandSourceStack source, boolean enabled) {
        WorkspaceAccessController.setWorkspaceEnabled(enabled);
        source.sendSuccess(() -> Component.literal("[qModeling] workspace editor is now " + (enabled ? "enabled for everyone" : "disabled for regular players (OP only)")), true);
        return 1;
    }

    private static int showArmorStatus(CommandSourceStack source) {
        boolean enabled = CbcCompat.isArmorEnabled();
        source.sendSuccess(() -> Component.literal("[qModeling] CBC armor is " + (enabled ? "enabled" : "disabled")), false);
        return 1;
    }

    private static int setArmorEnabled(CommandSourceStack source, boolean enabled) {
        CbcCompat.setArmorEnabled(enabled);
        source.sendSuccess(() -> Component.literal("[qModeling] CBC armor is now " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Reports whether VS2 is loaded, adding a suffix when it isn't; the text says collision
     * follows the workspace block collision mode.
     */
    private static int showVs2CollisionStatus(CommandSourceStack source) {
        boolean loaded = Vs2CollisionController.isVs2Loaded();
        String suffix = loaded ? "" : " (VS2 not loaded)";
        source.sendSuccess(() -> Component.literal("[qModeling] VS2 workspace collision now follows the workspace block collision mode automatically" + suffix), false);
        return 1;
    }

    /**
     * Sends the status query's message without the loaded suffix and passes false, so nothing is
     * broadcast.
     */
    private static int setVs2CollisionEnabled(CommandSourceStack source, boolean enabled) {
        source.sendSuccess(() -> Component.literal("[qModeling] VS2 workspace collision now follows the workspace block collision mode automatically"), false);
        return 1;
    }

    private static int showSeatPosStatus(CommandSourceStack source) {
        boolean enabled = WorkspaceRuntimeSettings.isSeatPositionAllowedInSurvival();
        source.sendSuccess(() -> Component.literal("[qModeling] seat position editing in survival is " + (enabled ? "enabled" : "disabled")), false);
        return 1;
    }

    /**
     * Changes the survival seat position rule in WorkspaceRuntimeSettings and broadcasts the new
     * state.
     */
    private static int setSeatPosEnabled(CommandSourceStack source, boolean enabled) {
        WorkspaceRuntimeSettings.setSeatPositionAllowedInSurvival(enabled);
        source.sendSuccess(() -> Component.literal("[qModeling] seat position editing in survival is now " + (enabled ? "enabled" : "disabled")), true);
        return 1;
    }

    /**
     * Reads all four limits at reply time and joins them on one line, in the same order as the cbc
     * literals.
     */
    private static int showCbcLimitStatus(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal(
                "[qModeling] CBC limits -> armor=" + WorkspaceRuntimeSettings.getMaxCbcArmor()
                        + ", toughness=" + WorkspaceRuntimeSettings.getMaxCbcToughness()
                        + ", hardness=" + WorkspaceRuntimeSettings.getMaxCbcHardness()
                        + ", blastresistance=" + WorkspaceRuntimeSettings.getMaxBlastResistance()), false);
        return 1;
    }

    /**
     * Shared by the four single-limit queries; the key is just the label shown before the value.
     */
    private static int showCbcLimitSingle(CommandSourceStack source, String key, double value) {
        source.sendSuccess(() -> Component.literal("[qModeling] " + key + " = " + value), false);
        return 1;
    }

    /**
     * The reply reads the getter, not the argument, so it shows whatever value
     * WorkspaceRuntimeSettings actually stored.
     */
    private static int setMaxCbcArmor(CommandSourceStack source, double value) {
        WorkspaceRuntimeSettings.setMaxCbcArmor(value);
        source.sendSuccess(() -> Component.literal("[qModeling] cbc maxarmor set to " + WorkspaceRuntimeSettings.getMaxCbcArmor()), true);
        return 1;
    }

    /**
     * Same store-then-read-back pattern as maxarmor, for toughness.
     */
    private static int setMaxCbcToughness(CommandSourceStack source, double value) {
        WorkspaceRuntimeSettings.setMaxCbcToughness(value);
        source.sendSuccess(() -> Component.literal("[qModeling] cbc maxtoughness set to " + WorkspaceRuntimeSettings.getMaxCbcToughness()), true);
        return 1;
    }

    /**
     * Same pattern for hardness; values below 0.0 never reach here because the parser rejects
     * them.
     */
    private static int setMaxCbcHardness(CommandSourceStack source, double value) {
        WorkspaceRuntimeSettings.setMaxCbcHardness(value);
        source.sendSuccess(() -> Component.literal("[qModeling] cbc maxhardness set to " + WorkspaceRuntimeSettings.getMaxCbcHardness()), true);
        return 1;
    }

    /**
     * Same pattern for blast resistance, which the reply labels maxblastresistance to match the
     * literal.
     */
    private static int setMaxBlastResistance(CommandSourceStack source, double value) {
        WorkspaceRuntimeSettings.setMaxBlastResistance(value);
        source.sendSuccess(() -> Component.literal("[qModeling] cbc maxblastresistance set to " + WorkspaceRuntimeSettings.getMaxBlastResistance()), true);
        return 1;
    }
}
