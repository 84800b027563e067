package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

/**
 * Writes a session to a file in one format.
 */
public interface Exporter {

    /**
     * Failures while writing the file are thrown as IOException to the caller.
     */
    void export(Session session, File file) throws IOException;
}
