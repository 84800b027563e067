package com.xk72.proxy.lib.cookies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A cookie as a Set-Cookie header sets it: name, value and attributes. Attributes it doesn't know
 * (SameSite, say) are kept as they were written and written out again after the others.
 */
public class SetCookie {

    private String name;
    private String value;
    private String expires;
    private Integer maxAge;
    private String domain;
    private String path;
    private boolean secure;
    private boolean httpOnly;
    private String comment;
    private final List<String> otherAttributes = new ArrayList<>();

    /**
     * @param ignored not used
     */
    public SetCookie(String name, String value, com.xk72.charles.ssl.DistinguishedNames ignored) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads a Set-Cookie header value, such as "id=1; Path=/; HttpOnly".
     */
    public static SetCookie parse(String header) {
        // The first part is name=value; without '=' the whole part is the name and the value is
        // empty. Attribute names match in any case, and a repeated attribute keeps its last value.
        String[] parts = header.split(";");
        int eq = parts[0].indexOf('=');
        SetCookie cookie = new SetCookie(eq >= 0 ? parts[0].substring(0, eq).trim() : parts[0].trim(), eq >= 0 ? parts[0].substring(eq + 1).trim() : "", null);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int aeq = part.indexOf('=');
            String attribute = (aeq >= 0 ? part.substring(0, aeq) : part).trim().toLowerCase(Locale.ROOT);
            String attributeValue = aeq >= 0 ? part.substring(aeq + 1).trim() : null;
            if (attribute.equals("expires")) {
                cookie.expires = attributeValue;
            } else if (attribute.equals("max-age") && attributeValue != null && attributeValue.matches("-?[0-9]+")) {
                cookie.maxAge = Integer.valueOf(attributeValue);
            } else if (attribute.equals("domain")) {
                cookie.domain = attributeValue;
            } else if (attribute.equals("path")) {
                cookie.path = attributeValue;
            } else if (attribute.equals("secure")) {
                cookie.secure = true;
            } else if (attribute.equals("httponly")) {
                cookie.httpOnly = true;
            } else if (attribute.equals("comment")) {
                cookie.comment = attributeValue;
            } else if (!part.isEmpty()) {
                cookie.otherAttributes.add(part);
            }
        }
        return cookie;
    }

    /**
     * The Set-Cookie header value of the cookie.
     */
    public static String toHeader(SetCookie cookie) {
        // Attributes are written in a fixed order, not the order they were read in: Expires,
        // Max-Age, Domain, Path, Secure, HttpOnly, Comment, then the unknown ones. The value is
        // written unchanged, quotes included.
        StringBuilder header = new StringBuilder(cookie.name).append('=').append(cookie.value);
        append(header, "Expires", cookie.expires);
        append(header, "Max-Age", cookie.maxAge != null ? cookie.maxAge.toString() : null);
        append(header, "Domain", cookie.domain);
        append(header, "Path", cookie.path);
        if (cookie.secure) {
            header.append("; Secure");
        }
        if (cookie.httpOnly) {
            header.append("; HttpOnly");
        }
        append(header, "Comment", cookie.comment);
        for (String attribute : cookie.otherAttributes) {
            header.append("; ").append(attribute);
        }
        return header.toString();
    }

    private static void append(StringBuilder header, String attribute, String value) {
        if (value != null) {
            header.append("; ").append(attribute).append('=').append(value);
        }
    }

    /**
     * The name.
     */
    public String getName() {
        return name;
    }

    /**
     * The value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the name: a token, with no separators, spaces or controls.
     */
    public void setName(String name) throws IllegalCookieValueException {
        // Only letters, digits and !#$%&'*+-.^_`|~ are allowed; an empty name is refused.
        if (name == null || !name.matches("[!#$%&'*+\\-.^_`|~0-9A-Za-z]+")) {
            throw new IllegalCookieValueException(name, "A cookie name must be a token");
        }
        this.name = name;
    }

    /**
     * Sets the value: no spaces, quotes, commas, semicolons, backslashes or controls, unless the
     * whole is in double quotes.
     */
    public void setValue(String value) throws IllegalCookieValueException {
        checkValue(value);
        this.value = value;
    }

    private static void checkValue(String value) throws IllegalCookieValueException {
        // The ranges allow printable ASCII except space, '"', ',', ';' and '\'. A quote is allowed
        // only at either end, and an empty value passes.
        if (value == null || !value.matches("\"?[\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]*\"?")) {
            throw new IllegalCookieValueException(value, "Not allowed in a cookie value");
        }
    }

    /**
     * Whether the cookie is HttpOnly.
     */
    public Boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public String getExpires() {
        return expires;
    }

    /**
     * Sets the date the cookie expires as written in the header; null or empty for none.
     */
    public void setExpires(String expires) throws IllegalCookieValueException {
        this.expires = attributeValue(expires);
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    /**
     * Sets the seconds the cookie lives from a number as text; null or empty for none.
     */
    public void setMaxAge(String maxAge) throws IllegalCookieValueException {
        // At most 9 digits, so the number always fits an int: 999999999 is below
        // Integer.MAX_VALUE. Spaces around the number are ignored.
        if (maxAge != null && !maxAge.trim().isEmpty() && !maxAge.trim().matches("-?[0-9]{1,9}")) {
            throw new IllegalCookieValueException(maxAge, "Max Age must be a number of seconds");
        }
        this.maxAge = maxAge == null || maxAge.trim().isEmpty() ? null : Integer.valueOf(maxAge.trim());
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) throws IllegalCookieValueException {
        this.domain = attributeValue(domain);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) throws IllegalCookieValueException {
        this.path = attributeValue(path);
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) throws IllegalCookieValueException {
        this.comment = attributeValue(comment);
    }

    /**
     * An attribute value: null for none, and no semicolons or controls, which would end it.
     */
    private static String attributeValue(String value) throws IllegalCookieValueException {
        // A blank value clears the attribute. The check runs on the untrimmed value, so a tab
        // anywhere is refused, but the value kept is trimmed.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        if (!value.matches("[^;\\x00-\\x1F\\x7F]*")) {
            throw new IllegalCookieValueException(value, "Not allowed in a cookie attribute");
        }
        return value.trim();
    }

    @Override
    public String toString() {
        return name;
    }
}
