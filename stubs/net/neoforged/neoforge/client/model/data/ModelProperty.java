// Stand-in for NeoForge's ModelProperty (host), written from qmodeling's calls.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
