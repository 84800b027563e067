/*
 * Adapts a SaveTarget and a FileFilter to FileContentWriter: writeTo passes the given file and the
 * stored filter to the target's writeFile.
 */
package com.xk72.charles.gui.utils;

import com.xk72.io.FileContentWriter;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

final class FileSaveHandler implements FileContentWriter {
  private SaveTarget target;
  private FileFilter filter;
  
  FileSaveHandler(SaveTarget target, FileFilter filter) {
    super();
    this.target = target;
    this.filter = filter;
  }

  public final void writeTo(File file) throws IOException {
    this.target.writeFile(file, this.filter);
  }
}
