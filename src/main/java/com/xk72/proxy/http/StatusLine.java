/*
 * Parses an HTTP response status line such as "HTTP/1.1 404 Not Found" into its version, numeric
 * code and reason. It throws HttpFieldsException for null input, a missing token, a version not
 * starting with HTTP/ or a code that isn't a number.
 */
package com.xk72.proxy.http;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public final class StatusLine {
  private String version;
  private int statusCode;
  private String reason;

  public StatusLine(String string) throws HttpFieldsException {
    if (string == null) {
      throw new HttpFieldsException("Invalid first line in response");
    }
    StringTokenizer tok = new StringTokenizer(string);
    try {
      version = tok.nextToken();
      if (!version.startsWith("HTTP/")) {
        throw new HttpFieldsException("Invalid first line in response: " + string);
      }
      String code = tok.nextToken();
      try {
        statusCode = Integer.parseInt(code);
      } catch (NumberFormatException ex) {
        throw new HttpFieldsException("Invalid first line in response: " + string);
      }

      if (tok.hasMoreTokens()) {
        // With an empty delimiter set the tokenizer returns the rest of the line, so a reason with
        // spaces like "Not Found" stays whole; with no reason the field stays null.
        reason = tok.nextToken("").trim();
      }
    } catch(NoSuchElementException ex) {
      throw new HttpFieldsException("Invalid first line in response: " + string);
    }
  }

  public final int getStatusCode() {
    return statusCode;
  }

  public final String getVersion() {
    return version;
  }

  public final String getReason() {
    return reason;
  }

  public final String toString() {
    return version + ' ' + statusCode + ' ' + reason;
  }
}
