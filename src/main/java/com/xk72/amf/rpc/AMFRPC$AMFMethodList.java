package com.xk72.amf.rpc;

import com.xk72.amf.AMFBodyPart;
import com.xk72.amf.AMFMessage;

import java.util.ArrayList;

/**
 * The method calls of a remoting exchange: each request body with the response body that answers
 * it, matched by the request's response URI ("/1" is answered by "/1/onResult" or "/1/onStatus").
 */
public class AMFRPC$AMFMethodList extends ArrayList<AMFRPC$AMFMethodList.AMFMethod> {

    public AMFRPC$AMFMethodList(AMFMessage request, AMFMessage response) {
        for (AMFBodyPart call : request.getBody()) {
            AMFBodyPart answer = null;
            if (response != null) {
                for (AMFBodyPart part : response.getBody()) {
                    if (part.getTarget() != null && part.getTarget().startsWith(call.getResponse() + "/")) {
                        answer = part;
                        break;
                    }
                }
            }
            add(new AMFMethod(call, answer));
        }
    }

    public static class AMFMethod {

        private final AMFBodyPart request;
        private final AMFBodyPart response;

        AMFMethod(AMFBodyPart request, AMFBodyPart response) {
            this.request = request;
            this.response = response;
        }

        /**
         * The method called, e.g. "Service.method".
         */
        public String getTarget() {
            return request.getTarget();
        }

        public AMFBodyPart getRequest() {
            return request;
        }

        /**
         * The answer; null while there is none.
         */
        public AMFBodyPart getResponse() {
            return response;
        }

        /**
         * "onResult" or "onStatus" (a fault), from the end of the response target; null without
         * a response.
         */
        public String getStatus() {
            return response == null ? null : response.getTarget().substring(response.getTarget().lastIndexOf('/') + 1);
        }

        @Override
        public String toString() {
            return getTarget();
        }
    }
}
