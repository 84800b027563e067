package com.xk72.charles.validator;

import java.net.URL;

// parses validator output lines into ValidatorMessages
public final class ValidatorOutputParser extends ValidatorBase
{
    /**
     * An empty string or line yields no messages; any other malformed line aborts the whole parse
     * with a ValidatorException.
     */
    public final void validate(URL url, String errorsString) throws ValidatorException
    {
        if (errorsString.length() == 0) {
            return;
        }

        // split by lines
        String[] errors = errorsString.split("\r?\n");

        // each line looks like: ["referenced url":] [line[.col][-context]]: type: message
        for (String error : errors) {
            ValidatorMessage message;
            if (error.length() == 0) {
                continue;
            }

            int contextStart;
            if (error.startsWith("\"")) {
                // url of referenced file
                int quoteIndex = error.indexOf('\"', 1);
                if (quoteIndex == -1) {
                    throw new ValidatorException("Invalid line (no closing quote): " + error);
                }
                else if (quoteIndex + 1 >= error.length() || error.charAt(quoteIndex + 1) != ':') {
                    throw new ValidatorException("Invalid line (no separator after quote); " + error);
                }
                // The separator right after the closing quote is taken as the start of the
                // context.
                contextStart = quoteIndex + 1;
            }
            else {
                // without a reference the line starts with the position, or with ':' before it
                contextStart = error.startsWith(":") ? 0 : -1;
                if (error.indexOf(':') == -1) {
                    throw new ValidatorException("Invalid line (no separators): " + error);
                }
            }

            // The type is read from the first ": " after the reference.
            int typeIndex = error.indexOf(": ", contextStart);
            int messageIndex;
            if (typeIndex == -1) {
                throw new ValidatorException("Invalid line (no type): " + error);
            }
            else if ((messageIndex = error.indexOf(": ", typeIndex + 2)) == -1) {
                throw new ValidatorException("Invalid line (no message): " + error);
            }

            String level =
                    error.substring(typeIndex + 2, messageIndex);   // "non-document-error" or "error" or "warning"

            // Only the first word counts: "error" and "non-document-error" become errors, and any
            // other level becomes a warning.
            int levelEnd = level.indexOf(' ');
            if (levelEnd != -1) {
                level = level.substring(0, levelEnd);
            }

            if ("error".equals(level) || "non-document-error".equals(level)) {
                message = new ValidatorMessage(ValidatorMessage.Type.ERROR);
            }
            else {
                message = new ValidatorMessage(ValidatorMessage.Type.WARNING);
            }
            // Line and column are read when there is text between the reference and the first ": ".
            // For example, "\"a\":12.5-13: error: x" and "12.5: error: x" give line 12, column 5,
            // while ": error: x" gives neither.
            if (contextStart != typeIndex) {
                String line = error.substring(contextStart + 1, typeIndex);
                // Text after '-' is context and is ignored, so "12-14" gives line 12.
                int contextSeparator = line.indexOf('-');
                if (contextSeparator == -1) {
                    contextSeparator = line.length();
                }
                int lineSeparator = line.indexOf('.');
                if (lineSeparator != -1 && lineSeparator < contextSeparator) {
                    // Non-numeric line or column text raises NumberFormatException, not
                    // ValidatorException.
                    message.setLine(Integer.valueOf(line.substring(0, lineSeparator)));
                    message.setCol(Integer.valueOf(line.substring(lineSeparator + 1, contextSeparator)));
                }
                else {
                    message.setLine(Integer.valueOf(line.substring(0, contextSeparator)));
                }
            }
            message.setMessage(error.substring(messageIndex + 2));

            if (message.getType() == ValidatorMessage.Type.ERROR) {
                errorList.add(message);
            }
            else {
                warningList.add(message);
            }
        }
    }
}
