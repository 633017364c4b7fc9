/*
 * Stand-in for Fabric Loader's ModInitializer; Fabric Loader is a host program that no package
 * registry serves. Only the member that MultiLoaderAPI calls is here.
 */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
