package com.apple.eawt;

/**
 * Stand-in for macOS's handler of the About menu entry.
 */
public interface AboutHandler {

  void handleAbout();

}
