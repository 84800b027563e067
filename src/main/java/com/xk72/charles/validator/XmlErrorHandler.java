/*
 * Turns SAX parser callbacks into ValidatorMessage entries and adds them straight to the given
 * validator's errorList or warningList, which it can reach because both are in this package. Both
 * error and fatalError record ERROR messages; warning records WARNING.
 */
package com.xk72.charles.validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Keeps the parser's warnings and errors as the validator's messages, with their line and column.
 */
public class XmlErrorHandler implements ErrorHandler {

    private final ValidatorBase validator;

    public XmlErrorHandler(ValidatorBase validator) {
        this.validator = validator;
    }

    private static ValidatorMessage message(ValidatorMessage.Type type, SAXParseException exception) {
        ValidatorMessage message = new ValidatorMessage(type);
        // SAX gives -1 when the line or column is unknown, so only positive numbers are kept;
        // otherwise the message's line or column stays null.
        if (exception.getLineNumber() > 0) {
            message.setLine(exception.getLineNumber());
        }
        if (exception.getColumnNumber() > 0) {
            message.setCol(exception.getColumnNumber());
        }
        message.setMessage(exception.getMessage());
        return message;
    }

    @Override
    public void warning(SAXParseException exception) {
        validator.warningList.add(message(ValidatorMessage.Type.WARNING, exception));
    }

    @Override
    public void error(SAXParseException exception) {
        // The handler does not rethrow here, so the parser goes on and later errors are collected
        // as well.
        validator.errorList.add(message(ValidatorMessage.Type.ERROR, exception));
    }

    /**
     * The parser stops after a fatal error, throwing it.
     */
    @Override
    public void fatalError(SAXParseException exception) {
        validator.errorList.add(message(ValidatorMessage.Type.ERROR, exception));
    }
}
