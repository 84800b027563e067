package com.xk72.lib;

import java.lang.reflect.Method;

/**
 * Starts a class's {@code main} from code that the program does not run itself, such as a native
 * callback, whose thread may have no class loader of the program's.
 */
public final class MainLauncher {

    private MainLauncher() {
    }

    /**
     * The class loader of the program's classes, to load the class to start with.
     */
    public static ClassLoader getClassLoader() {
        return MainLauncher.class.getClassLoader();
    }

    /**
     * Loads the class through the loader and runs its {@code main(String[])} with the arguments
     * (which may be null) on this thread.
     */
    public static void runMain(String className, String[] args, ClassLoader loader) throws Exception {
        // Passing true runs the class's static initializers before main, as a normal launch would.
        Method main = Class.forName(className, true, loader).getMethod("main", String[].class);
        // The cast passes args as the single argument of main, not as the varargs array of invoke.
        main.invoke(null, (Object) args);
    }
}
