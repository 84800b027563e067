package com.xk72.charles.unsafe;

/**
 * Hook called when a termination signal (SIGINT or SIGTERM) is received.
 */
public interface TerminationCheck
{
    /**
     * Called when termination is requested.
     *
     * @return <code>true</code> to exit, <code>false</code> not to
     */
    public boolean shouldTerminate();
}
