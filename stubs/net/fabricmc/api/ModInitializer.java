// Stand-in for Fabric Loader's ModInitializer: the server/common entrypoint that the host calls at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
