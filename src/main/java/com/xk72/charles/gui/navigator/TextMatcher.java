package com.xk72.charles.gui.navigator;

/**
 * Decides whether a text matches what the user is searching for.
 */
public interface TextMatcher {

    /**
     * @param userContext what the search made of the user's input once, for testing many texts
     */
    boolean accept(Object userContext, String text);
}
