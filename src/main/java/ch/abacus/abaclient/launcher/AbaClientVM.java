/*
 * Starts one of two client main classes through reflection on the Swing event thread. When no
 * arguments remain after dropping "-psn" ones, a system property picks which class starts;
 * otherwise the client starts. It also registers a desktop open-file handler, through
 * java.awt.Desktop on Java 11 or later and through reflective proxies on the com.apple.eawt
 * classes before that. The handler and the queued startup task share the argument list and the
 * started flag. A file opened before startup becomes the client's argument, while one opened
 * afterwards launches a new application instance through /usr/bin/open.
 */
package ch.abacus.abaclient.launcher;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public class AbaClientVM {

    /**
     * Parsed from the specification version, which is "1.8" on Java 8 and "11" on Java 11, so a
     * decimal comparison orders them correctly (1.8 < 11).
     */
    public static final BigDecimal JAVA_CURRENT = new BigDecimal(System.getProperty("java.specification.version"));
    public static final BigDecimal JAVA_11 = new BigDecimal("11");

    public static boolean isJava11OrLater() {
        return JAVA_CURRENT.compareTo(JAVA_11) >= 0;
    }

    public static void main(String[] args) {
        SimpleLogger.logMainEnter("AbaClientVM", args);
        try {
            // This list is shared with the open-file handler, which may replace its contents with
            // the path of an opened file.
            List<String> arguments = Arrays.stream(args).filter(arg -> !arg.startsWith("-psn")).collect(Collectors.toList());
            AtomicBoolean started = new AtomicBoolean(false);

            // Registered before the startup task is queued, so a file-open event that arrives
            // first can still change the arguments.
            registerFileHandler(arguments, started);

            SwingUtilities.invokeLater(
                    () -> {
                        // The arguments are read only when the task runs, so a file delivered
                        // before then is used.
                        String[] startArgs = arguments.toArray(new String[0]);

                        if (arguments.isEmpty()) {
                            // With no arguments, this property decides which main runs; any other
                            // value starts nothing.
                            switch (System.getProperty("ch.abacus.abaclient.id")) {
                                case "AbaClient":
                                    startAbaClient(startArgs);
                                    break;
                                case "AbaClientManager":
                                    startAbaClientManager(startArgs);
                                    break;
                            }
                        } else {
                            startAbaClient(startArgs);
                        }

                        // From here on, opened files start a separate instance instead of changing
                        // the argument list.
                        started.set(true);
                    });

        } catch (Throwable ex) {
            // Covers the filtering and the handler registration; the queued task runs later,
            // outside this try.
            showException(ex);
        }
    }

    private static void registerFileHandler(List<String> arguments, AtomicBoolean started) {
        if (isJava11OrLater()) {
            Desktop.getDesktop().setOpenFileHandler(e -> {
                try {
                    List<File> files = e.getFiles();
                    startWithFiles(files, arguments, started);
                } catch (Exception ex) {
                    showException(ex);
                }
            });
        } else {
            setHandler("OpenFilesHandler", "setOpenFileHandler", methodArgs -> {
                try {
                    Object event = methodArgs[0];
                    // The event type is not known at compile time on older Java, so getFiles is
                    // looked up on the runtime class.
                    Method filesGetter =  event.getClass().getMethod("getFiles");
                    @SuppressWarnings("unchecked")
                    List<File> files = (List<File>) filesGetter.invoke(event);

                    startWithFiles(files, arguments, started);

                } catch (Exception ex) {
                    showException(ex);
                }
                // The proxy's invocation handler must return a value; the handler methods return
                // nothing, so null is used.
                return null;
            });
        }
    }

    private static void startWithFiles(List<File> files, List<String> arguments, AtomicBoolean started) {
        if (!files.isEmpty()) {
            // only the first file is used
            String file = files.get(0).getAbsolutePath();
            arguments.clear();
            arguments.add(file);
            // Before startup, the replaced argument is picked up by the queued task; afterwards
            // the running client is left alone and a new process gets the file.
            if (started.get()) {
                startNewAbaClient(file);
            }
        }
    }

    public static void setAboutHandler(Runnable runnable) {
        if (isJava11OrLater()) {
            Desktop.getDesktop().setAboutHandler(e -> runnable.run());
        } else {
            setHandler("AboutHandler", "setAboutHandler", methodArgs -> {
                runnable.run();
                return null;
            });
        }
    }

    /**
     * Loads com.apple.eawt.Application and the named handler interface, finds registerMethod
     * taking that interface, and registers a dynamic proxy for it. For example, ("AboutHandler",
     * "setAboutHandler", cb) calls setAboutHandler(proxy) on the application object. Any
     * reflective failure goes to showException, which ends the process.
     */
    public static void setHandler(String handlerType, String registerMethod, Function<Object[], Object> callback) {
        try {
            Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
            Method applicationGetter = applicationClass.getMethod("getApplication");

            Object osxApplication = applicationGetter.invoke(null);
            Class<?> applicationListenerClass = Class.forName("com.apple.eawt." + handlerType);
            Method addListenerMethod =
                    osxApplication.getClass().getDeclaredMethod(registerMethod, applicationListenerClass);
            // Every call on the proxy passes its arguments to the callback, whichever interface
            // method was called.
            InvocationHandler handler = (proxy, method, methodArgs) -> callback.apply(methodArgs);
            Object osxAdapterProxy =
                    Proxy.newProxyInstance(AbaClientVM.class.getClassLoader(), new Class[] {applicationListenerClass}, handler);
            addListenerMethod.invoke(osxApplication, osxAdapterProxy);
        } catch (Exception ex) {
            showException(ex);
        }
    }

    private static void startNewAbaClient(String file) {
        try {
            String applicationDir = System.getProperty("ch.abacus.applicationdir");
            // "-n" opens a new instance even if one is already running, and "--args" passes the
            // file path to it.
            String[] command = new String[] {"/usr/bin/open", "-n", "-a", applicationDir, "--args", file};
            Process process = Runtime.getRuntime().exec(command);
            // Blocks until the open command returns.
            process.waitFor();
        } catch (Exception ex) {
            showException(ex);
        }
    }

    private static void startAbaClient(String[] args) {
        startMain("ch.abacus.abaclient.client.AbaClient", args);
    }

    private static void startAbaClientManager(String[] args) {
        startMain("ch.abacus.abaclient.clientmanager.AbaClientManager", args);
    }

    private static void startMain(String mainclass, String[] args) {
        try {
            Class clazz = Class.forName(mainclass);
            Method mainMethod = clazz.getMethod("main", String[].class);
            // The array is wrapped in Object[] so it is passed as the single String[] parameter
            // rather than spread as varargs.
            mainMethod.invoke(null, new Object[] {args});
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            showException(e);
        }
    }

    static void showException(Throwable throwable) {
        ErrorHandler.dumpAndShow(throwable);
    }

}
