package com.xk72.charles.ssl;

/**
 * A WebSocket extension that both sides agreed, such as "permessage-deflate", with its
 * parameters as written.
 */
public class WebSocketExtension {

    private final String name;
    private final String[] parameters;

    public WebSocketExtension(String name, String[] parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // With no parameters only the name is written. Otherwise each parameter follows "; ", as
        // in "permessage-deflate; client_max_window_bits".
        return parameters.length > 0 ? name + "; " + String.join("; ", parameters) : name;
    }
}
