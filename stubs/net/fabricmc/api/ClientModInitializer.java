// Stand-in for Fabric Loader's ClientModInitializer: the client entrypoint that the host calls at start.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
