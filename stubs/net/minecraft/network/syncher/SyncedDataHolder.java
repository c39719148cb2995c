// Stand-in for Minecraft's SyncedDataHolder (host), written from qmodeling's calls.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
	void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
