package com.xk72.charles.unsafe;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TerminationHooks
{
    final private static Logger logger = LoggerFactory.getLogger("com.xk72.charles.Termination");

    // the implementation is looked up by name so that any failure to load it is caught and logged
    public static void installHook(final TerminationCheck hook)
    {
        // Any failure, including a missing class or a linkage error, is logged and swallowed, so
        // the caller goes on without hooks.
        try {
            Class<?> implClass = Class.forName("com.xk72.charles.unsafe.TerminationImpl");
            Method registerMethod = implClass.getMethod("registerTerminateHook", TerminationCheck.class);
            registerMethod.invoke(null, hook);
        }
        catch (Throwable t) {
            // Only the message is logged here, not the stack trace.
            logger.error("Failed to register terminate hook: " + t);
        }
    }
}
