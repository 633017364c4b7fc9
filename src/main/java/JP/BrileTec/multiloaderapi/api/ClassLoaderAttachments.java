/*
 * Supplies ready-made RuntimeClassLoaderAttachment strategies that link a child runtime loader to
 * a bridge: doing nothing, setting the calling thread's context loader, calling a public
 * setFallbackClassLoader(ClassLoader) found on the bridge by reflection, or running several
 * attachments in sequence.
 */
package JP.BrileTec.multiloaderapi.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Attachment adapters for common child loader bridge APIs. */
public final class ClassLoaderAttachments {
    private ClassLoaderAttachments() {
    }

    public static RuntimeClassLoaderAttachment none() {
        return (descriptor, bridge, runtime) -> {
        };
    }

    /**
     * Affects only the thread that runs attach; other threads keep their own context loader.
     */
    public static RuntimeClassLoaderAttachment threadContext() {
        return (descriptor, bridge, runtime) ->
                Thread.currentThread().setContextClassLoader(runtime);
    }

    public static RuntimeClassLoaderAttachment publicFallbackClassLoader() {
        return (descriptor, bridge, runtime) -> {
            // getMethods covers public methods, inherited ones included; the first one named
            // setFallbackClassLoader that takes exactly one ClassLoader is used, and finding none
            // is an IllegalStateException naming the bridge class and the Mod.
            Method method = Arrays.stream(
                            bridge.getClass().getMethods()
                    )
                    .filter(candidate ->
                            candidate.getName().equals("setFallbackClassLoader"))
                    .filter(candidate ->
                            Arrays.equals(
                                    candidate.getParameterTypes(),
                                    new Class<?>[]{ClassLoader.class}
                            ))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "No public setFallbackClassLoader(ClassLoader) method on "
                                    + bridge.getClass().getName()
                                    + " for " + descriptor.modId() + "."
                    ));
            try {
                method.invoke(bridge, runtime);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(
                        "Cannot attach runtime class loader for "
                                + descriptor.modId() + ".",
                        exception
                );
            } catch (InvocationTargetException exception) {
                // The target's own failure is unwrapped: any Exception cause, checked or
                // unchecked, and any Error are rethrown as they are, and only some other Throwable
                // is wrapped.
                Throwable cause = exception.getCause();
                if (cause instanceof Exception checked) {
                    throw checked;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(
                        "Fallback class-loader attachment failed for "
                                + descriptor.modId() + ".",
                        cause
                );
            }
        };
    }

    public static RuntimeClassLoaderAttachment chain(
            RuntimeClassLoaderAttachment... attachments
    ) {
        // Cloning the array keeps later writes to the caller's array out of the chain; nulls are
        // rejected now rather than when attach runs.
        List<RuntimeClassLoaderAttachment> ordered =
                Arrays.asList(attachments.clone());
        if (ordered.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException(
                    "Class-loader attachment chain contains null."
            );
        }
        return (descriptor, bridge, runtime) -> {
            // Runs in the given order and stops at the first attachment that throws.
            for (RuntimeClassLoaderAttachment attachment : ordered) {
                attachment.attach(descriptor, bridge, runtime);
            }
        };
    }
}
