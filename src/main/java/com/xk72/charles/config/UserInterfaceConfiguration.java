package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the windows: numbers kept by key, such as where a split pane's divider was left.
 */
@XStreamAlias("userInterfaceConfiguration")
public class UserInterfaceConfiguration {

    private Map<String, Integer> intProperties = new HashMap<>();
    private boolean combineHeadersAndBody = false;
    private boolean lineWrap = false;
    private boolean showLineNumbers = true;
    private boolean showWhitespace = false;
    private Map<String, UserInterfaceProperty> properties = new HashMap<>();
    private boolean promptToClearSession = true;

    /**
     * The number kept under the key, or the default when none is.
     */
    public int getIntProperty(String key, int defaultValue) {
        Integer value = intProperties.get(key);
        // The key isn't stored by reading it; a missing key gives the default.
        return value != null ? value : defaultValue;
    }

    public void setIntProperty(String key, int value) {
        intProperties.put(key, value);
    }

    /**
     * Whether a request or response shows its header and body viewers as one set of tabs rather
     * than the header above the body.
     */
    public boolean isCombineHeadersAndBody() {
        return combineHeadersAndBody;
    }

    public boolean isLineWrap() {
        return lineWrap;
    }

    public boolean isShowLineNumbers() {
        return showLineNumbers;
    }

    public boolean isShowWhitespace() {
        return showWhitespace;
    }

    /**
     * The value kept under the key, or null when none of that type is.
     */
    public <T> T getProperty(String key, Class<T> type) {
        Object value = properties.get(key);
        // Gives null, rather than a ClassCastException, when the value stored under the key is of
        // another type.
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void setProperty(String key, UserInterfaceProperty value) {
        // Replaces any value already under the key.
        properties.put(key, value);
    }

    /**
     * Whether clearing a session asks first.
     */
    public boolean isPromptToClearSession() {
        return promptToClearSession;
    }

    public void setPromptToClearSession(boolean promptToClearSession) {
        this.promptToClearSession = promptToClearSession;
    }

   /**
    * A value that may be kept by key in the user interface settings, and so saved with them.
    */
   public interface UserInterfaceProperty {
   }
}
