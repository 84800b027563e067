package com.xk72.charles.validator;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.AbstractConfiguration;

/**
 * The settings of the validator: the address of the validation service that checks HTML and CSS,
 * such as a local copy of the Nu HTML Checker, "http://localhost:8888/"; none by default.
 */
@XStreamAlias("validatorConfiguration")
public class ValidatorConfiguration extends AbstractConfiguration {

    /**
     * Null means no service. Then only feeds can be validated, and HTML and CSS results fail.
     */
    private String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
}
