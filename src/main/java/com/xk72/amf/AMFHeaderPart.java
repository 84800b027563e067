package com.xk72.amf;

/**
 * A header of a remoting message. The setters make each member a bean property, as the tree
 * reads them.
 */
public class AMFHeaderPart {

    private String name;
    /**
     * True when the flag byte was nonzero.
     */
    private boolean mustUnderstand;
    /**
     * Decoded with fresh reference tables, so references point only within this header.
     */
    private Object content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustUnderstand() {
        return mustUnderstand;
    }

    public void setMustUnderstand(boolean mustUnderstand) {
        this.mustUnderstand = mustUnderstand;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
