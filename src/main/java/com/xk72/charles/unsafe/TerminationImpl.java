package com.xk72.charles.unsafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;

/**
 * Installs signal handlers that ask a {@link TerminationCheck} before letting
 * <code>SIGTERM</code> or <code>SIGINT</code> terminate the JVM.
 */
public class TerminationImpl
{
    final private static Logger logger = LoggerFactory.getLogger(TerminationImpl.class.getName());


    private TerminationImpl()
    {
    }

    /**
     * Installs <i>TERM</i> and <i>INT</i> hooks.
     *
     * @param hook hook called when these signals triggered
     */
    public static void registerTerminateHook(final TerminationCheck hook)
    {
        try {
            // Each signal gets its own handler so each remembers its own previous handler. A
            // failure on TERM also skips INT, because both share one try.
            new TerminationSignalHandler(hook).install(new Signal("TERM"));
            new TerminationSignalHandler(hook).install(new Signal("INT"));
        }
        catch (Throwable e) {
            // Install failures are logged and never reach the caller.
            logger.error("Failed to install terminate hooks: " + e, e);
        }
    }
}
