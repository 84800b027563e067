package com.xk72.charles.unsafe;

import sun.misc.Signal;
import sun.misc.SignalHandler;

@SuppressWarnings("ALL")
final class TerminationSignalHandler implements SignalHandler
{
    /**
     * Null until install runs, so handle must not be called before install.
     */
    private SignalHandler previousHandler;

    private final TerminationCheck hook;
    private int signalCount;

    /**
     * Takes the hook to which signals are passed.
     *
     * @param hook hook to which events are passed
     */
    TerminationSignalHandler(TerminationCheck hook)
    {
        this.hook = hook;
    }

    /**
     * Installs this handler for the given signal, remembering the previous handler.
     *
     * @param signal the signal to handle (<code>INT</code> or <code>TERM</code> on unix)
     */
    final void install(Signal signal)
    {
        previousHandler = Signal.handle(signal, this);
    }

    public final void handle(Signal sig)
    {
        signalCount++;

        // Ask the hook; the signal is only passed on to the previous handler if it allows termination.
        try {
            if (hook.shouldTerminate()) {
                // Passing the signal on runs whatever handler was set before this one. When the
                // hook returns false the signal is swallowed.
                previousHandler.handle(sig);
            }
        }
        catch (Throwable t) {
            // A throwing hook must not block shutdown, so the signal is still passed on.
            t.printStackTrace();
            // if the hook throws an Exception, dump stack and terminate immediately
            previousHandler.handle(sig);
        }
    }
}
