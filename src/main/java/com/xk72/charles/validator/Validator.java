package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeListener;
import com.xk72.charles.model.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates recorded responses. HTML, CSS and feeds are posted to the validation service, which
 * answers with one message a line ("GNU" output); feeds, being XML, are also checked here for being
 * well formed.
 */
public class Validator {

    private final String serviceURL;

    /**
     * @param serviceURL the validation service, or null for none: then only feeds can be validated
     */
    public Validator(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    /**
     * Files a result in a new session for each response in the nodes worth validating; none is
     * validated yet.
     */
    public ValidatorSession prepare(ModelNode[] nodes) {
        // Results are filed in this order: HTML, then CSS, then feeds.
        ValidatableResponseCollector collector = new ValidatableResponseCollector();
        collector.collectNodes(nodes);
        ValidatorSession session = new ValidatorSession();
        add(session, collector.getHtmlResponses(), "html");
        add(session, collector.getCssResponses(), "css");
        add(session, collector.getFeedResponses(), "feed");
        return session;
    }

    private static void add(ValidatorSession session, List<Transaction> transactions, String type) {
        for (Transaction transaction : transactions) {
            session.addValidatorTransaction(new ValidatorTransaction(transaction, type));
        }
    }

    /**
     * Validates each result of the session in turn, marking it complete.
     */
    public void validate(ValidatorSession session) {
        List<ValidatorTransaction> results = new ArrayList<>();
        // All results are gathered before any is validated, then validated one at a time in the
        // order visited.
        new ModelNodeListener() {
            @Override
            public void visit(ValidatorTransaction transaction) {
                results.add(transaction);
            }
        }.visit(session);
        for (ValidatorTransaction result : results) {
            validate(result);
        }
    }

    private void validate(ValidatorTransaction result) {
        Transaction source = result.getSource();
        List<ValidatorMessage> errors = new ArrayList<>();
        List<ValidatorMessage> warnings = new ArrayList<>();
        try {
            URL url = new URL(source.toUrlString());
            if ("feed".equals(result.getType())) {
                XmlValidator xml = new XmlValidator();
                try {
                    xml.validate(url, source.getDecodedResponseBodyAsString());
                } catch (ValidatorException e) {
                    // a document that isn't well formed stops the parser at its first error
                    if (xml.getErrors().isEmpty()) {
                        // With no error kept, the exception itself is the failure. Otherwise its
                        // errors are reported as the result.
                        throw e;
                    }
                }
                errors.addAll(xml.getErrors());
                warnings.addAll(xml.getWarnings());
            }
            // HTML and CSS always go to the service; with none set, post throws and the result is
            // marked failed. Feeds go only when a service is set.
            if (serviceURL != null || !"feed".equals(result.getType())) {
                ValidatorOutputParser parser = new ValidatorOutputParser();
                parser.validate(url, post(source));
                errors.addAll(parser.getErrors());
                warnings.addAll(parser.getWarnings());
            }
            // The counts always match the lists. A result is valid when it has no errors; warnings
            // are allowed.
            result.setErrors(errors);
            result.setWarnings(warnings);
            result.setErrorCount(errors.size());
            result.setWarningCount(warnings.size());
            result.setValid(errors.isEmpty());
        } catch (ValidatorException | IOException e) {
            // A failed result keeps no errors or warnings, only the exception.
            result.setFailed(true);
            result.setException(e);
        }
        // Set on success and on a caught failure alike.
        result.setComplete(true);
    }

    /**
     * Posts the response body to the service, as the response's type, and gives its answer.
     */
    private String post(Transaction source) throws IOException, ValidatorException {
        if (serviceURL == null) {
            throw new ValidatorException("No validation service is set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL + (serviceURL.contains("?") ? "&" : "?") + "out=gnu").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", source.getResponseHeader().getField("Content-Type"));
        try (OutputStream out = connection.getOutputStream()) {
            // The decoded body is sent, the same content the XML check reads as a string.
            out.write(source.getDecodedResponseBody());
        }
        // Any answer but 200 becomes a ValidatorException, so the result is marked failed.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new ValidatorException("The validation service answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        try (InputStream in = connection.getInputStream()) {
            // The answer is read as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
