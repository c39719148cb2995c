/*
 * Plays the button click through the client's sound manager as a UI sound, which has no place in
 * the world; the class holds only static helpers.
 */
package brivetro.qmodeling.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class WorkspaceUiSounds {
    private WorkspaceUiSounds() {}

    /**
     * The vanilla button click, played on the client only.
     */
    public static void playButtonClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
