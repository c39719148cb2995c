/*
 * Lets a player seated on a WorkspaceSeatEntity nudge the seat with six key mappings. onClientTick
 * is picked up on the game bus through the annotation. registerKeyMappings has none and must be
 * hooked to the key-mapping event separately. Each tick the held keys are summed into a direction
 * per axis. While any key is held, a WorkspaceSeatAdjustPacket with the seat's workspace position
 * and the offsets is sent at most once per REPEAT_INTERVAL_MS. lastRepeatAt is 0 whenever nothing
 * is being sent, so the first tick of a fresh press always sends at once.
 */
package brivetro.qmodeling.client;

import net.minecraft.Util;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import brivetro.qmodeling.entity.WorkspaceSeatEntity;
import brivetro.qmodeling.network.WorkspaceSeatAdjustPacket;

@EventBusSubscriber(modid = "qmodeling", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class WorkspaceSeatControls {
    private static final String CATEGORY = "key.categories.qmodeling";
    /**
     * At the 100 ms interval, a held key sends up to ten adjustments per second.
     */
    private static final long REPEAT_INTERVAL_MS = 100L;
    /**
     * Each send moves the seat by 1/16 of a block per pressed axis.
     */
    private static final double SEAT_STEP = 0.0625D;

    public static final KeyMapping SEAT_LEFT = new KeyMapping(
        "key.qmodeling.seat_left",
        GLFW.GLFW_KEY_LEFT,
        CATEGORY
    );
    public static final KeyMapping SEAT_RIGHT = new KeyMapping(
        "key.qmodeling.seat_right",
        GLFW.GLFW_KEY_RIGHT,
        CATEGORY
    );
    public static final KeyMapping SEAT_FORWARD = new KeyMapping(
        "key.qmodeling.seat_forward",
        GLFW.GLFW_KEY_UP,
        CATEGORY
    );
    public static final KeyMapping SEAT_BACK = new KeyMapping(
        "key.qmodeling.seat_back",
        GLFW.GLFW_KEY_DOWN,
        CATEGORY
    );
    public static final KeyMapping SEAT_UP = new KeyMapping(
        "key.qmodeling.seat_up",
        GLFW.GLFW_KEY_EQUAL,
        CATEGORY
    );
    public static final KeyMapping SEAT_DOWN = new KeyMapping(
        "key.qmodeling.seat_down",
        GLFW.GLFW_KEY_MINUS,
        CATEGORY
    );

    private static long lastRepeatAt;

    private WorkspaceSeatControls() {}

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(SEAT_LEFT);
        event.register(SEAT_RIGHT);
        event.register(SEAT_FORWARD);
        event.register(SEAT_BACK);
        event.register(SEAT_UP);
        event.register(SEAT_DOWN);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Leaving the seat, pausing or releasing all keys resets the timer. The next press then
        // acts on the same tick instead of waiting out the interval.
        if (minecraft.player == null || minecraft.isPaused()) {
            lastRepeatAt = 0L;
            return;
        }

        if (!(minecraft.player.getVehicle() instanceof WorkspaceSeatEntity seat)) {
            lastRepeatAt = 0L;
            return;
        }

        int moveLeftRight = 0;
        int moveForwardBack = 0;
        int moveUpDown = 0;

        // Opposite keys cancel: holding both left and right gives 0, and with no other key held
        // nothing is sent.
        if (SEAT_LEFT.isDown()) moveLeftRight -= 1;
        if (SEAT_RIGHT.isDown()) moveLeftRight += 1;
        if (SEAT_FORWARD.isDown()) moveForwardBack += 1;
        if (SEAT_BACK.isDown()) moveForwardBack -= 1;
        if (SEAT_UP.isDown()) moveUpDown += 1;
        if (SEAT_DOWN.isDown()) moveUpDown -= 1;

        if (moveLeftRight == 0 && moveForwardBack == 0 && moveUpDown == 0) {
            lastRepeatAt = 0L;
            return;
        }

        long now = Util.getMillis();
        // For example, a press at 1000 ms sends, a tick at 1050 ms is skipped, and the tick at
        // 1100 ms sends again.
        if (lastRepeatAt != 0L && now - lastRepeatAt < REPEAT_INTERVAL_MS) {
            return;
        }
        lastRepeatAt = now;

        // The offsets go in x, y, z order: left/right, then up/down, then forward/back. Holding
        // forward and up sends (0, 0.0625, 0.0625).
        PacketDistributor.sendToServer(
            new WorkspaceSeatAdjustPacket(
                seat.getWorkspacePos(),
                moveLeftRight * SEAT_STEP,
                moveUpDown * SEAT_STEP,
                moveForwardBack * SEAT_STEP
            )
        );
    }
}
