/*
 * Parses a response body as XML with an XmlValidatorEngine whose error handler is built around
 * this validator. A SAXException from the parse is rethrown as a ValidatorException.
 */
package com.xk72.charles.validator;

import com.xk72.lib.XmlValidatorEngine;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlValidator extends ValidatorBase
{
    public final void validate(URL url, String response) throws ValidatorException, IOException
    {
        XmlValidatorEngine engine = new XmlValidatorEngine(new XmlErrorHandler(this));
        engine.prepare();

        // make source
        InputSource inputSource = new InputSource(new StringReader(response));
        // The URL is given as the system id of the input source.
        inputSource.setSystemId(url.toString());

        try {
            engine.parse(inputSource);
        }
        catch (SAXException e) {
            throw new ValidatorException(e);
        }
    }
}
