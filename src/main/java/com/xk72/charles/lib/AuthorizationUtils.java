/*
 * Both entry points split the scheme off at the first space and pass the remainder to
 * parseParameters. Basic credentials are Base64-decoded into a user and password instead.
 * parseChallenge never throws, because a bad parameter list is stored on the result.
 * parseAuthorization throws only for a blank header or bad Base64. A token68 value, such as a
 * bearer token, leaves the parameters null.
 */
package com.xk72.charles.lib;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Parses the values of the Authorization and WWW-Authenticate headers (and their Proxy- forms):
 * the scheme, then Basic credentials or a list of name=value parameters. The parts are beans with
 * getters and setters, as the viewer reads them as bean properties.
 */
public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

    /**
     * Parses a challenge. A malformed parameter list is kept on the challenge as its parse
     * exception, with the raw value.
     */
    public static Challenge parseChallenge(String header) {
        String value = header.trim();
        int space = value.indexOf(' ');
        // With no space, the whole value is the scheme and the value is ""; for example
        // "Negotiate" then has null parameters.
        GenericChallenge challenge = new GenericChallenge(space < 0 ? value : value.substring(0, space), space < 0 ? "" : value.substring(space + 1).trim());
        try {
            // On failure the parameters stay null and the exception is kept on the challenge.
            challenge.parameters = parseParameters(challenge.value);
        } catch (ParseException e) {
            challenge.parseException = e;
        }
        return challenge;
    }

    /**
     * Parses credentials: Basic ones into user and password, others into their parameters.
     */
    public static Authorization parseAuthorization(String header) throws ParseException {
        String value = header.trim();
        int space = value.indexOf(' ');
        // Checked before the scheme is used, so a blank header fails at offset 0 instead of giving
        // an empty scheme.
        if (value.isEmpty()) {
            throw new ParseException("No authentication scheme", 0);
        }
        String scheme = space < 0 ? value : value.substring(0, space);
        String rest = space < 0 ? "" : value.substring(space + 1).trim();
        // Case-insensitive, so "basic" is decoded too; the scheme keeps its given case.
        if (scheme.equalsIgnoreCase("Basic")) {
            String decoded;
            try {
                decoded = new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // The offset points just past the scheme and the space; for "Basic" it is 6.
                throw new ParseException("Invalid Base64 credentials: " + e.getMessage(), scheme.length() + 1);
            }
            int colon = decoded.indexOf(':');
            // Splits at the first colon, so a password may contain colons; for example "a:b:c"
            // gives user "a" and password "b:c". Without a colon the whole text is the user and
            // the password is null.
            return new BasicAuthorization(scheme, colon < 0 ? decoded : decoded.substring(0, colon), colon < 0 ? null : decoded.substring(colon + 1));
        }
        GenericAuthorization authorization = new GenericAuthorization(scheme, rest);
        try {
            authorization.parameters = parseParameters(rest);
        } catch (ParseException e) {
            authorization.parseException = e;
        }
        return authorization;
    }

    /**
     * A comma separated list of name=value, each value a token or a quoted string. A value with no
     * '=' at all (a token68, such as a bearer token) has no parameters: null.
     */
    static List<NameValue> parseParameters(String s) throws ParseException {
        // Null also for one token68 run, made of letters, digits and -._~+/ with optional '='
        // padding. For example "dXNlcjpwdw==" contains '=' but has no parameters.
        if (s.indexOf('=') < 0 || s.matches("[A-Za-z0-9\\-._~+/]+=*")) {
            return null;
        }
        List<NameValue> result = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            // Skips commas and whitespace between parameters, so empty entries such as ",," are
            // ignored.
            while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            if (i >= s.length()) {
                break;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                // Reached when trailing text has no '='; for example "a=1, b" fails at offset 5,
                // where b starts.
                throw new ParseException("Expected name=value at " + i, i);
            }
            String name = s.substring(i, eq).trim();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < s.length() && s.charAt(i) == '"') {
                i++;
                while (i < s.length() && s.charAt(i) != '"') {
                    // A backslash makes the next character literal, so an escaped quote does not
                    // end the value.
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    value.append(s.charAt(i++));
                }
                if (i >= s.length()) {
                    throw new ParseException("Unterminated quoted value of " + name, i);
                }
                i++;
            } else {
                // An unquoted value stops at the next comma without consuming it; the skip loop
                // then passes the comma.
                while (i < s.length() && s.charAt(i) != ',') {
                    value.append(s.charAt(i++));
                }
            }
            // Values are trimmed, quoted ones too; for example realm=" x " gives "x".
            result.add(new NameValue(name, value.toString().trim()));
        }
        return result;
    }

    public static class NameValue {
        private final String name;
        private String value;

        public NameValue(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class Authorization {
        private final String scheme;

        Authorization(String scheme) {
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }
    }

    public static class BasicAuthorization extends Authorization {
        private String userId;
        private String password;

        BasicAuthorization(String scheme, String userId, String password) {
            super(scheme);
            this.userId = userId;
            this.password = password;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Credentials of any scheme but Basic. The parameters are null for a token68 value or after a
     * parse error, and in the error case parseException holds the error.
     */
    public static class GenericAuthorization extends Authorization {
        private String value;
        List<NameValue> parameters;
        ParseException parseException;

        GenericAuthorization(String scheme, String value) {
            super(scheme);
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<NameValue> getParameters() {
            return parameters;
        }

        public ParseException getParseException() {
            return parseException;
        }
    }

    public static class Challenge {
        private final String scheme;

        Challenge(String scheme) {
            this.scheme = scheme;
        }

        public String getScheme() {
            return scheme;
        }
    }

    /**
     * Same layout as GenericAuthorization; parseChallenge fills parameters and parseException.
     */
    public static class GenericChallenge extends Challenge {
        private String value;
        List<NameValue> parameters;
        ParseException parseException;

        GenericChallenge(String scheme, String value) {
            super(scheme);
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public List<NameValue> getParameters() {
            return parameters;
        }

        public ParseException getParseException() {
            return parseException;
        }
    }
}
