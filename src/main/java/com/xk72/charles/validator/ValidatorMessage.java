package com.xk72.charles.validator;

/**
 * One message of a validator about a response.
 */
public class ValidatorMessage {

    public enum Type {
        ERROR, WARNING
    }
}
