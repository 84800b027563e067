/*
 * When a response is received, copies the first getReceivingBufferLength bytes of the receiving
 * buffer and stores them on the event under RESPONSE_BYTES.
 */
package com.xk72.charles.validator;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

final class ResponseBufferCapture extends ProxyAdapter
{
    public final void receivedResponse(ProxyEvent event)
    {
        byte[] buffer = event.getReceivingBuffer();
        byte[] copy = new byte[event.getReceivingBufferLength()];
        System.arraycopy(buffer, 0, copy, 0, copy.length);
        event.setAttribute(ResponseAttributes.RESPONSE_BYTES, copy);
    }
}
