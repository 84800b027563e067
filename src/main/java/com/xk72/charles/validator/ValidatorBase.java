package com.xk72.charles.validator;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a document and keeps the errors and warnings it finds.
 */
public abstract class ValidatorBase {

    /**
     * Subclasses fill these lists, and so does XmlErrorHandler, which adds to them directly. The
     * getters return the lists themselves, and the lists keep messages across calls.
     */
    protected final List<ValidatorMessage> errorList = new ArrayList<>();
    protected final List<ValidatorMessage> warningList = new ArrayList<>();

    /**
     * @param url where the document came from
     * @throws ValidatorException if the document could not be checked
     */
    public abstract void validate(URL url, String document) throws ValidatorException, IOException;

    public List<ValidatorMessage> getErrors() {
        return errorList;
    }

    public List<ValidatorMessage> getWarnings() {
        return warningList;
    }
}
