package com.xk72.charles.validator;

/**
 * The keys of the attributes the validator keeps on proxy events.
 */
public interface ResponseAttributes {

    /**
     * The bytes of the response body, as received.
     */
    String RESPONSE_BYTES = "com.xk72.charles.validator.RESPONSE_BYTES";
}
