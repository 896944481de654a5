package com.apple.eawt;

/**
 * Stand-in for macOS's handler of files opened from the desktop.
 */
public interface OpenFilesHandler {

  void openFiles(OpenFilesEvent event);

}
