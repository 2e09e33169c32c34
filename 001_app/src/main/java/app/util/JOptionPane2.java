package app.util;

import javax.swing.JOptionPane;

/**
 * Shows debugging messages in dialogs.
 */
public class JOptionPane2 {

    /**
     * Shows the message in a modal dialog and returns when it is closed.
     */
    public static void showMessage(Object message) {
        JOptionPane.showMessageDialog(null, message);
    }
}
