// Stand-in for NeoForge's IModBusEvent (host), written from qmodeling's calls.
package net.neoforged.fml.event;

/** Marks the events that the mod bus carries. */
public interface IModBusEvent {
}
