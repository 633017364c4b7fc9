/*
 * Unchecked failure raised while extracting, attaching, constructing or closing a runtime.
 */
package JP.BrileTec.multiloaderapi.api;

public final class RuntimeBootstrapException extends IllegalStateException {
    public RuntimeBootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
