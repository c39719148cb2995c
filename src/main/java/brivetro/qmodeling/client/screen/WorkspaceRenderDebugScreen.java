/*
 * Builds a panel of buttons that flip the workspace render debug settings in place and goes back
 * to the parent screen on close. init lays out four toggle rows plus a reset/close pair. Each
 * click writes one setting and then calls refreshLabels, which rereads every setting, so the
 * labels always show the shared state rather than a local copy. render draws the title and a hint
 * line above the buttons after the widgets.
 */
package brivetro.qmodeling.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import brivetro.qmodeling.client.render.WorkspaceRenderDebugSettings;

public class WorkspaceRenderDebugScreen extends Screen {
    /**
     * Screen shown again when this one closes.
     */
    private final Screen parent;

    /**
     * These buttons are kept as fields because refreshLabels rewrites their text after every
     * change; they are built with empty messages.
     */
    private Button copycatModeButton;
    private Button apiBridgeButton;
    private Button gatherModelDataButton;
    private Button singlePosLevelButton;

    public WorkspaceRenderDebugScreen(Screen parent) {
        super(Component.literal("qModeling Render Debug"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is at most 420 px wide and keeps 20 px margins on narrow windows; for a 300 px
        // wide window it is 260 px wide, starting at x = 20.
        int panelW = Math.min(420, this.width - 40);
        int x = (this.width - panelW) / 2;
        // First row sits 100 px above centre but never closer than 48 px to the top, leaving room
        // for the title and hint drawn 28 px above it.
        int y = Math.max(48, this.height / 2 - 100);
        int row = 24;
        int w = panelW;

        // Two-state cycle: HYBRID becomes YUUSHA_STYLE, and any other mode becomes HYBRID.
        copycatModeButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            WorkspaceRenderDebugSettings.CopycatRenderMode current = WorkspaceRenderDebugSettings.getCopycatRenderMode();
            WorkspaceRenderDebugSettings.setCopycatRenderMode(current == WorkspaceRenderDebugSettings.CopycatRenderMode.HYBRID
                    ? WorkspaceRenderDebugSettings.CopycatRenderMode.YUUSHA_STYLE
                    : WorkspaceRenderDebugSettings.CopycatRenderMode.HYBRID);
            refreshLabels();
        }).bounds(x, y, w, 20).build());

        apiBridgeButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            WorkspaceRenderDebugSettings.setUseCopycatsApiBridge(!WorkspaceRenderDebugSettings.isUseCopycatsApiBridge());
            refreshLabels();
        }).bounds(x, y + row, w, 20).build());

        gatherModelDataButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            WorkspaceRenderDebugSettings.setUseGatherModelData(!WorkspaceRenderDebugSettings.isUseGatherModelData());
            refreshLabels();
        }).bounds(x, y + row * 2, w, 20).build());

        singlePosLevelButton = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            WorkspaceRenderDebugSettings.setUseSinglePosQueryLevel(!WorkspaceRenderDebugSettings.isUseSinglePosQueryLevel());
            refreshLabels();
        }).bounds(x, y + row * 3, w, 20).build());

        // The bottom row sits 6 px below the fourth toggle (y + 102 with 24 px rows) and splits
        // the width into two halves with a 4 px gap between them.
        this.addRenderableWidget(Button.builder(Component.literal("Reset defaults"), b -> {
            WorkspaceRenderDebugSettings.resetDefaults();
            refreshLabels();
        }).bounds(x, y + row * 4 + 6, w / 2 - 2, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("Close"), b -> this.onClose())
                .bounds(x + w / 2 + 2, y + row * 4 + 6, w / 2 - 2, 20).build());

        // Needed because the buttons were created with empty messages; without it they would stay
        // blank until the first click.
        refreshLabels();
    }

    /**
     * Rewrites every label, not just the clicked one, because reset changes all four settings at
     * once.
     */
    private void refreshLabels() {
        WorkspaceRenderDebugSettings.CopycatRenderMode mode = WorkspaceRenderDebugSettings.getCopycatRenderMode();
        copycatModeButton.setMessage(Component.literal("Copycat render mode: " +
                (mode == WorkspaceRenderDebugSettings.CopycatRenderMode.HYBRID ? "HYBRID (dynamic)" : "YUUSHA_STYLE (static)")));
        apiBridgeButton.setMessage(Component.literal("Use Copycats API bridge: " + onOff(WorkspaceRenderDebugSettings.isUseCopycatsApiBridge())));
        gatherModelDataButton.setMessage(Component.literal("Use gatherModelData(...): " + onOff(WorkspaceRenderDebugSettings.isUseGatherModelData())));
        singlePosLevelButton.setMessage(Component.literal("Use SinglePos query level: " + onOff(WorkspaceRenderDebugSettings.isUseSinglePosQueryLevel())));
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    @Override
    public void onClose() {
        // Guards against a screen whose minecraft field was never set.
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The base render draws the background first, then the widgets; the title text follows,
        // so later draws sit on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int panelW = Math.min(420, this.width - 40);
        int x = (this.width - panelW) / 2;
        // Both clamps keep the title exactly 28 px above the first button row. For example, a
        // height of 300 puts the title at 22 and the buttons at 50, and a height of 200 puts them
        // at 20 and 48. The hint follows 14 px lower.
        int y = Math.max(20, this.height / 2 - 128);
        guiGraphics.drawString(this.font, this.title, x, y, 0xFFE5E5E5, false);
        guiGraphics.drawString(this.font, "Change toggles live and compare in-world immediately.", x, y + 14, 0xFFB5B5B5, false);
    }
}
