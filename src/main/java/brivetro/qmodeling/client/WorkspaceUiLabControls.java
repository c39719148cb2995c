/*
 * Opens WorkspaceUiLabScreen on F8, passing the current screen to its constructor. Neither handler
 * is annotated, so both must be subscribed by the caller.
 */
package brivetro.qmodeling.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import org.lwjgl.glfw.GLFW;

import brivetro.qmodeling.client.screen.WorkspaceUiLabScreen;

public final class WorkspaceUiLabControls {
    private static final String CATEGORY = "key.categories.qmodeling";

    public static final KeyMapping OPEN_UI_LAB = new KeyMapping(
        "key.qmodeling.ui_lab",
        GLFW.GLFW_KEY_F8,
        CATEGORY
    );

    private WorkspaceUiLabControls() {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_UI_LAB);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        // Drains every queued click. After the first opens the lab, minecraft.screen is the lab,
        // so any further clicks in the same tick are skipped instead of stacking lab screens.
        while (OPEN_UI_LAB.consumeClick()) {
            Screen current = minecraft.screen;
            if (current instanceof WorkspaceUiLabScreen) {
                continue;
            }
            minecraft.setScreen(new WorkspaceUiLabScreen(current));
        }
    }
}
