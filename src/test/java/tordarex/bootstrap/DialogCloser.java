/*
 * Runs TordarexBootstrap.main with a global window listener registered first, so each window the
 * bootstrap opens is reported on standard output and disposed without user input. The parent test
 * process reads that output to check what the dialogs contained.
 */
package tordarex.bootstrap;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

// test-side main: prints the text of each window that opens, closes it, then runs TordarexBootstrap.main
public class DialogCloser {

    /**
     * UTF-8 with autoflush on the raw stdout descriptor keeps accented text intact and delivered
     * promptly to the reading test process.
     */
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == WindowEvent.WINDOW_OPENED) {
                Window window = ((WindowEvent) event).getWindow();
                OUT.println("DIALOG");
                print(window);
                // Disposing the window ends the blocking dialog call, so the bootstrap can carry
                // on and the process can exit.
                SwingUtilities.invokeLater(window::dispose);
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
        TordarexBootstrap.main(args);
    }

    private static void print(Component c) {
        // JLabel and JTextComponent are themselves Containers, so they are tested first; otherwise
        // the walk would recurse into their children and never print their text.
        if (c instanceof JLabel) {
            OUT.println(((JLabel) c).getText());
        } else if (c instanceof JTextComponent) {
            OUT.println(((JTextComponent) c).getText());
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                print(child);
            }
        }
    }
}
