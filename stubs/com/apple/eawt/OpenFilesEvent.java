package com.apple.eawt;

import java.io.File;
import java.util.List;

/**
 * Stand-in for macOS's event that carries the files opened from the desktop.
 */
public class OpenFilesEvent {

  private final List<File> mFiles;

  OpenFilesEvent(List<File> files) {
    mFiles = files;
  }

  public List<File> getFiles() {
    return mFiles;
  }

}
