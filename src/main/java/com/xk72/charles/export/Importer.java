package com.xk72.charles.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.net.InetAddress;
import java.time.OffsetDateTime;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Reads a session file, and the values in the formats that {@link ExportFormat} writes them.
 */
public abstract class Importer {

    /**
     * Adds the file's transactions to the existing session, or to a new one if it is null.
     */
    public abstract Session importSession(File file, Session existingSession);

    protected Date parseDate(String date) {
        // This expects ISO-8601 with an offset. Text without an offset, or any other bad text,
        // throws DateTimeParseException.
        return date != null ? Date.from(OffsetDateTime.parse(date).toInstant()) : null;
    }

    /**
     * Reads an address as written by getHostAddress(): a literal, so no name is looked up.
     */
    @SneakyThrows
    protected InetAddress parseAddress(String address) {
        return address != null ? InetAddress.getByName(address) : null;
    }
}
