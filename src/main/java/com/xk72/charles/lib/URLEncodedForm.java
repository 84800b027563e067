package com.xk72.charles.lib;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An application/x-www-form-urlencoded body as its name and value pairs, in order; toString
 * encodes the pairs, as they are then, again.
 */
public class URLEncodedForm {

    private final List<NameValuePair> pairs = new ArrayList<>();
    private final Charset charset;

    /**
     * @param charset the charset of the escaped bytes; null for UTF-8
     */
    public URLEncodedForm(String body, String charset) {
        // An unsupported charset name falls back to UTF-8 as well, so decoding and encoding use
        // the same charset.
        this.charset = charset != null && Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.UTF_8;
        // Empty pairs, as in "a=1&&b=2" or a trailing "&", are dropped. They don't come back in
        // toString.
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                // A pair without "=" keeps a null value, which toString writes without "=". So
                // "flag" and "flag=" stay apart.
                pairs.add(new NameValuePair(URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, this.charset),
                        eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), this.charset) : null));
            }
        }
    }

    /**
     * The pairs; changes to the list show in toString.
     */
    public List<NameValuePair> getPairs() {
        return pairs;
    }

    @Override
    public String toString() {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : pairs) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A name set to null is written as an empty name.
            body.append(URLEncoder.encode(pair.getName() != null ? pair.getName() : "", charset));
            if (pair.getValue() != null) {
                body.append('=').append(URLEncoder.encode(pair.getValue(), charset));
            }
        }
        return body.toString();
    }
}
