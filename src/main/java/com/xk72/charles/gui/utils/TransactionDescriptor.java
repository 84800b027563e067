/*
 * Static describe methods build a display name for a Transaction from its file name. Instances
 * hold four caller-supplied strings plus a fixed hex string constant, all exposed through getters.
 */
package com.xk72.charles.gui.utils;

import com.xk72.charles.gui.session.TransactionNameSuffix;
import com.xk72.charles.model.Host;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;
import com.xk72.charles.model.Transaction;

public final class TransactionDescriptor {
  private final String sha1Hex;
  private final String sha256Hex;
  private final String subjectHash;
  private final String encodedData;
  private final String certHex;
  
  /**
   * Appends the TransactionNameSuffix.getNameSuffix suffix in parentheses when one exists.
   */
  public static String describe(Transaction transaction) {
    // The one-argument form never includes the parent path; it only adds the suffix.
    String name = describe(transaction, false);
    Object suffix;
    if ((suffix = TransactionNameSuffix.getNameSuffix(transaction)) != null) {
      return name + " (" + suffix + ")";
    } else {
      return name;
    }
  }

  /**
   * A null file name gives "<unknown>", and a non-empty one is returned unchanged. An empty one
   * gives "/", except that with withParentPath and a Path parent it gives that path's name plus
   * "/". Example: an empty name under a Path named "/api" yields "/api/", while under a Host it
   * yields "/".
   */
  public static String describe(Transaction transaction, boolean withParentPath) {
    String fileName;
    if ((fileName = transaction.getFileName()) != null) {
      if (fileName.length() == 0) {
        if (!withParentPath) {
          return "/";
        } else {
          ModelNode parent;
          if ((parent = transaction.getParent()) instanceof Host) {
            return "/";
          } else {
            return parent instanceof Path ? ((Path)parent).getPathName() + "/" : "/";
          }
        }
      } else {
        return fileName;
      }
    } else {
      return "<unknown>";
    }
  }

  public TransactionDescriptor(String sha1Hex, String sha256Hex, String subjectHash, String certHex) {
    super();
    this.sha1Hex = sha1Hex;
    this.sha256Hex = sha256Hex;
    this.subjectHash = subjectHash;
    this.certHex = certHex;
    // The same constant is stored in every instance, whatever arguments the constructor gets.
    this.encodedData = "3C3F786D6C2076657273696F6E3D22312E302220656E636F64696E673D225554462D38223F3E0A3C21444F435459504520706C697374205055424C494320222D2F2F4170706C652F2F44544420504C49535420312E302F2F454E222022687474703A2F2F7777772E6170706C652E636F6D2F445444732F50726F70657274794C6973742D312E302E647464223E0A3C706C6973742076657273696F6E3D22312E30223E0A3C61727261792F3E0A3C2F706C6973743E0A";
  }

  public final String getSha1Hex() {
    return this.sha1Hex;
  }

  public final String getSha256Hex() {
    return this.sha256Hex;
  }

  public final String getSubjectHash() {
    return this.subjectHash;
  }

  public final String getEncodedData() {
    return this.encodedData;
  }

  public final String getCertHex() {
    return this.certHex;
  }
}
