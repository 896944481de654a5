package com.apple.eawt;

import java.io.File;
import java.util.List;

/**
 * Stand-in for macOS's application events: keeps the handlers that the launcher registers, and
 * delivers the events that macOS would send to them.
 */
public class Application {

  private static final Application APPLICATION = new Application();

  private OpenFilesHandler mOpenFilesHandler;
  private AboutHandler mAboutHandler;

  public static Application getApplication() {
    return APPLICATION;
  }

  public void setOpenFileHandler(OpenFilesHandler openFilesHandler) {
    mOpenFilesHandler = openFilesHandler;
  }

  public void setAboutHandler(AboutHandler aboutHandler) {
    mAboutHandler = aboutHandler;
  }

  /**
   * Delivers the files opened from the desktop, as macOS does.
   */
  public void openFiles(List<File> files) {
    mOpenFilesHandler.openFiles(new OpenFilesEvent(files));
  }

  /**
   * Delivers a choice of the About menu entry, as macOS does.
   */
  public void showAbout() {
    mAboutHandler.handleAbout();
  }

}
