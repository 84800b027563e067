package com.xk72.amf;

/**
 * A body of a remoting message: the target (a service method in a request, e.g.
 * "Service.method", or "/1/onResult" in a response), the response URI ("/1" in a request) and
 * the data (the arguments or the result). The setters make each member a bean property, as the
 * tree reads them.
 */
public class AMFBodyPart {

    /**
     * In a response this path ends in the outcome, e.g. "/1/onResult".
     */
    private String target;
    /**
     * The key a response is matched on: "/1" is answered by a target starting with "/1/".
     */
    private String response;
    /**
     * Decoded with fresh reference tables, so references point only within this body.
     */
    private Object data;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
