/*
 * Binds the workspace menu type to the WorkspaceScreen constructor, so opening that menu on the
 * client shows the workspace screen.
 */
package brivetro.qmodeling.client;

import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import brivetro.qmodeling.client.screen.WorkspaceScreen;
import brivetro.qmodeling.registry.ModMenuTypes;

public final class WorkspaceClient {
    private WorkspaceClient() {}

    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(ModMenuTypes.WORKSPACE.get(), WorkspaceScreen::new);
    }
}
