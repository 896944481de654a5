package ch.abacus.abaclient.launcher;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PreMainMac {

    private static final Logger LOG = Logger.getLogger(PreMainMac.class.getSimpleName());

    /**
     * Created on the first About request and kept; later requests only make it visible again.
     */
    private static JFrame ABOUT_DIALOG;

    public static void main(String[] args) {

        String mainclass = PreMainUtil.getArgValue(args, PreMain.ARGUMENT_MAIN_CLASS);
        if (mainclass == null) {
            LOG.log(Level.SEVERE, "No main class found.");
            return;
        }

        try {
            Class clazz = Class.forName(mainclass);
            Method mainMethod = clazz.getMethod("main", String[].class);
            mainMethod.invoke(null, new Object[] { args });
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "", e);
        }

        // Registered after the target main returns or fails.
        initAboutDialog();
    }

    public static void initAboutDialog() {
        AbaClientVM.setAboutHandler(() -> {
            showAboutDialog();
        });
    }

    private static void showAboutDialog() {
        if (ABOUT_DIALOG == null) {
            ABOUT_DIALOG = createAboutDialog();
        }
        ABOUT_DIALOG.setVisible(true);
    }

    private static JFrame createAboutDialog() {
        JFrame frame = new JFrame();

        JPanel panel = new JPanel();
        final int GAP = 8;

        frame.getContentPane().add(panel);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(Box.createVerticalStrut(GAP));
        panel.add(new JLabel(new ImageIcon(PreMainMac.class.getResource("/ch/abacus/icons/default/48x48/abacus.png"))));

        panel.add(Box.createVerticalStrut(GAP));
        panel.add(createLabel("Examplesoft", panel.getFont().deriveFont(Font.BOLD, 16f)));

        panel.add(Box.createVerticalStrut(GAP));
        panel.add(createLabel(getVersionString(), panel.getFont().deriveFont(12f)));

        panel.add(Box.createVerticalStrut(GAP));
        final String content =
                "<html><center>Copyright © 1985-" + Calendar.getInstance().get(Calendar.YEAR) + "<br>Examplesoft Inc.<br>All Rights Reserved.</center></html>";
        panel.add(createLabel(content, panel.getFont().deriveFont(12f)));

        panel.add(Box.createVerticalStrut(GAP));

        // Each child added above is a JLabel or a Box filler, both JComponents, so the cast holds;
        // 0.5 centres each child in the vertical BoxLayout.
        for (Component comp : panel.getComponents()) {
            ((JComponent) comp).setAlignmentX(0.5f);
        }

        final int WIDTH = 250;
        final int HEIGHT = 200;
        frame.setSize(WIDTH, HEIGHT);
        frame.setResizable(false);

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Centred horizontally and placed a third of the way down: a 1920x1080 screen gives (835,
        // 293).
        final Point newLocation = new Point((screenSize.width - WIDTH) / 2, (screenSize.height - HEIGHT) / 3);
        frame.setLocation(newLocation);

        return frame;
    }

    private static String getVersionString() {
        try {
            Class<?> clazz = Class.forName("ch.abacus.ulc.client.UIALookAndFeelHelper");
            URL resource = clazz.getResource("UIALookAndFeelHelper.class");

            // Replaces the class entry path in the resource URL with the manifest path, so the URL
            // points to META-INF/MANIFEST.MF in the same jar or folder.
            resource = new URL(resource.toString().replace("ch/abacus/ulc/client/UIALookAndFeelHelper.class", "META-INF/MANIFEST.MF"));
            Manifest manifest;
            try (InputStream stream = resource.openStream()) {
                manifest = new Manifest(stream);
            }
            String fullVersion = manifest.getMainAttributes().getValue("FullVersion");
            // The appended dot guarantees indexOf finds one: "12.3.4" gives "Version 12 (12.3.4)",
            // and "12" gives "Version 12 (12)".
            String v = fullVersion + ".";
            return "Version " + v.substring(0, v.indexOf(".")) + " (" + fullVersion + ")";
        } catch (Exception ex) {
            // manifest not available, fall back to the launcher version
        }

        return "Launcher Version 0.1";
    }

    private static JLabel createLabel(String text, Font font) {
        JLabel label = new JLabel(text);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(font);
        return label;
    }

}
