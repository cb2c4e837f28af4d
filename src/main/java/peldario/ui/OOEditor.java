/*
 * Modal dialog that hosts an OOPanel under a toolbar of save and close buttons, optionally beside
 * a toolbar supplied by the caller. The constructor builds everything and shows the dialog, and
 * for a modal dialog that call blocks until it is disposed. Opening the window attaches the office
 * view and loads the document. The buttons and the title bar's close go through the panel's store
 * and unsaved-changes check, and closing releases the office window and its connection.
 */
package peldario.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import peldario.OOService;
import peldario.processing.ProcessingContext;
import peldario.processing.Processor;
import peldario.provisioning.Provider;

/**
 * OOEditor dialog window
 */
public class OOEditor extends JDialog implements ActionListener, WindowListener {

    JToolBar tb1;
    ToolButton OK;
    ToolButton CANCEL;
    ToolButton SAVE;
    OOPanel ooPanel;

    public OOEditor(JFrame f, String windowTitle, JToolBar tb, Provider provider, Processor processor, ProcessingContext srcContext) throws Exception {
        super(f, windowTitle, true);

        // Closing from the title bar is left to windowClosing, which can refuse it.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        ooPanel = new OOPanel(provider, processor, srcContext);

        tb1 = new JToolBar();
        OK = new ToolButton("Uložit dokument a zavřít", "/peldario/img/okbt.gif");
        CANCEL = new ToolButton("Zavřít", "/peldario/img/cancbt.gif");
        SAVE = new ToolButton("Uložit dokument", "/peldario/img/save.gif");
        OK.addActionListener(this);
        CANCEL.addActionListener(this);
        SAVE.addActionListener(this);
        // A provider that cannot write gets only the Close button.
        if (provider.isWritable()) {
            tb1.add(OK);
            tb1.add(CANCEL);
            tb1.add(SAVE);
        } else {
            tb1.add(CANCEL);
        }
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        JPanel tp = new JPanel();
        tp.setLayout(new BorderLayout());
        // The caller's toolbar ends up filling the centre, with the dialog's own buttons to its
        // west.
        if (tb != null) {
            tp.add(tb1,BorderLayout.WEST);
            tp.add(tb);
            tp.add(tb,BorderLayout.CENTER);
        } else {
            tp.add(tb1,BorderLayout.CENTER);
        }
        p.add( tp,BorderLayout.NORTH);
        p.add(ooPanel, BorderLayout.CENTER);

        setContentPane(p);
        // Covers the whole screen the dialog is on.
        setBounds(getGraphicsConfiguration().getBounds());

        // Registered before the dialog is shown, so windowOpened is received.
        addWindowListener(this);
        setVisible(true);

    }

    /**
     * Dispatches on which button fired, comparing the buttons by identity.
     */
    public void actionPerformed(ActionEvent e) {
        Object S = e.getSource();
        try {
            // OK stores and then closes, while SAVE only stores. If storing throws, the error is
            // shown, dispose is skipped and the dialog stays open.
            if (S == OK || S == SAVE) {
                ooPanel.storeDocument();
            }
            if (S == OK || S == CANCEL) {
                // OK has already stored, so only Close asks about unsaved changes; answering
                // Cancel there keeps the dialog open.
                if (S == CANCEL && !ooPanel.checkStore()) return;
                dispose();
            }
        } catch (Exception ex) {
            System.out.println(ex);
            JOptionPane.showMessageDialog(this, ex.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * The office window can only be attached once the dialog is on screen. The document is loaded
     * after that because loading needs the attached window. If either fails, the error is shown
     * and the dialog closes once it is dismissed. The error box is modeless: this dialog's own
     * modal loop may not have started yet, and a modal box here would block it.
     */
    public void windowOpened(WindowEvent e) {
        try {
            ooPanel.openBeanWindow();
            ooPanel.loadDocument();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Built from a JOptionPane instance rather than showMessageDialog, so that the box can
            // be made modeless.
            JDialog error = new JOptionPane(ex.toString(), JOptionPane.ERROR_MESSAGE).createDialog(this, getTitle());
            error.setModal(false);
            error.addComponentListener(new ComponentAdapter() {
                public void componentHidden(ComponentEvent ce) {
                    dispose();
                }
            });
            error.setVisible(true);
        }
    }
    /**
     * Closing from the title bar prompts as the Close button does, and Cancel keeps the dialog
     * open.
     */
    public void windowClosing(WindowEvent e) {
        try {
            // The panel's check may store the document first when the user answers Yes; if that
            // store fails, the dialog stays open and the error is shown.
            if (ooPanel.checkStore()) dispose();
        } catch (Exception ex) {
            Logger.getLogger(OOService.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, ex.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Runs after dispose, releasing the office window and connection here. An error is only
     * printed, since the dialog is already gone.
     */
    public void windowClosed(WindowEvent e) {
        try {
            ooPanel.closeBeanWindow();
            removeWindowListener(this);
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}

    /**
     * Looks the path up as a resource of OOService's class; a missing image gives null, which
     * leaves the button without an icon.
     */
    static ImageIcon icon(String path) {
        URL u = OOService.class.getResource(path);
        return u != null ? new ImageIcon(u) : null;
    }

    /**
     * Toolbar button held at 24 by 24 pixels in preferred, minimum and maximum size. It is never
     * focusable, so clicking it leaves keyboard focus where it was.
     */
    static class ToolButton extends JButton {

        public ToolButton(String tip, String icon) {
            setIcon(icon(icon));
            setToolTipText(tip);
        }

        /**
         * Text-only variant with no icon or tooltip.
         */
        public ToolButton(String tip) {
            setText(tip);
        }

        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            if (d != null) {
                d.height = 24; d.width = 24;
            }
            return d;
        }

        public Dimension getMinimumSize() {
            Dimension d = super.getMinimumSize();
            if (d != null) {
                d.height = 24; d.width = 24;
            }
            return d;
        }

        public Dimension getMaximumSize() {
            Dimension d = super.getMaximumSize();
            if (d != null) {
                d.height = 24; d.width = 24;
            }
            return d;
        }

        public boolean isFocusable() {
            return false;
        }
    }
}
