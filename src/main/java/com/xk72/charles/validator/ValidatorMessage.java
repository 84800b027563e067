package com.xk72.charles.validator;

/**
 * One message of a validator about a response.
 */
public class ValidatorMessage {

    public enum Type {
        ERROR, WARNING
    }

    private final Type type;
    private Integer line;
    private Integer col;
    private String message;

    public ValidatorMessage(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /**
     * The line the message is about, from 1; null if it is about none.
     */
    public Integer getLine() {
        return line;
    }

    public void setLine(Integer line) {
        this.line = line;
    }

    /**
     * The column the message is about, from 1; null if it is about none.
     */
    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return (line != null ? line + (col != null ? "." + col : "") + ": " : "") + type.name().toLowerCase() + ": " + message;
    }
}
