/*
 * Client or dedicated server side; it picks the entrypoint class and keys sessions.
 */
package JP.BrileTec.multiloaderapi.api;

public enum PhysicalSide {
    CLIENT,
    DEDICATED_SERVER
}
