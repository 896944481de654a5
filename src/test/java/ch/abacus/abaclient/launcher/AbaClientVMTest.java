/*
 * Checks two behaviours of AbaClientVM. Handlers registered through setHandler must receive the
 * macOS application events that Application delivers. Starting AbaClientVM in a separate JVM with
 * a temporary user home must leave exactly one error report there, and that report must name
 * registerFileHandler.
 */
package ch.abacus.abaclient.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesEvent;

class AbaClientVMTest {

  @Test
  void forwardsMacEventsToCallbacks() {
    List<File> files = List.of(new File("offer.txt"));
    // A one-element array lets the lambda store the received file list, since a lambda can only
    // capture effectively final locals.
    Object[] received = new Object[1];
    AtomicBoolean about = new AtomicBoolean();
    // The first argument names the handler interface and the second the Application setter that
    // installs it. The callback gets the event arguments as an array, so args[0] here is the
    // OpenFilesEvent.
    AbaClientVM.setHandler("OpenFilesHandler", "setOpenFileHandler", args -> received[0] = ((OpenFilesEvent) args[0]).getFiles());
    AbaClientVM.setHandler("AboutHandler", "setAboutHandler", args -> {
      about.set(true);
      return null;
    });

    Application.getApplication().openFiles(files);
    Application.getApplication().showAbout();

    assertEquals(files, received[0]);
    assertTrue(about.get());
  }

  @Test
  void reportsRefusedFileHandlerInUserHome(@TempDir Path home) throws Exception {
    // Runs the launcher's main class in a child JVM that is headless and has user.home pointed at
    // the temporary folder, so any report it writes lands where the test can list it.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
        "-Duser.home=" + home, "-Dch.abacus.abaclient.id=AbaClient", "-cp", System.getProperty("java.class.path"),
        AbaClientVM.class.getName()).inheritIO().start();
    // A child that runs past 60 seconds is killed. The listing below still runs, and the count
    // assertion decides the result.
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }

    List<Path> reports;
    try (var listing = Files.list(home)) {
      // Only names of the form abaclient-error-<anything>.txt count as reports.
      reports = listing.filter(path -> path.getFileName().toString().matches("abaclient-error-.*\\.txt")).collect(Collectors.toList());
    }
    assertEquals(1, reports.size());
    assertTrue(Files.readString(reports.get(0)).contains("AbaClientVM.registerFileHandler"));
  }

}
