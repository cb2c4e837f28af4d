/*
 * Drives the Swing editor dialog end to end. open runs OOVisual.embedDocumentDialog on its own
 * thread, because that call returns only when the dialog closes. The test then finds the showing
 * OOEditor among all windows and clicks its buttons on the event thread. The fields carry state
 * between the helpers: the load and save files, the dialog thread and the editor found. Message
 * boxes are found as any showing JDialog that is not an editor.
 */
package peldario.ui;

import static org.junit.Assert.*;

import com.sun.star.comp.beans.OOoBean;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XModifiable;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import peldario.OOService;
import peldario.OOVisual;
import peldario.TestDocuments;
import peldario.Tests;
import peldario.processing.Processor;
import peldario.provisioning.impl.DocumentFileProvider;

public class OOEditorTest {

    File load;
    File save;
    Thread dialog;
    OOEditor editor;

    /**
     * Opens the dialog on document and savePath, as a program would.
     */
    void open(byte[] document, Processor processor, String savePath) throws Exception {
        // The bytes become a temp file that the file provider reads; savePath is where the
        // provider writes.
        load = TestDocuments.tempFile(document);
        dialog = new Thread(() -> {
            try {
                OOVisual.embedDocumentDialog(null, "Test", new DocumentFileProvider(load.getPath(), savePath),
                        processor, new Tests.TSourceContext());
            } catch (Exception e) {
                // Exceptions on the dialog thread are only printed; the tests notice failures
                // through their window and thread checks.
                e.printStackTrace();
            }
        });
        dialog.start();
    }

    void waitForDocument() throws Exception {
        // The document counts as shown once an editor is visible and its panel's bean has a frame.
        assertTrue(TestDocuments.waitFor(() -> {
            editor = showing();
            return editor != null && editor.ooPanel.getBean() != null && editor.ooPanel.getBean().getFrame() != null;
        }));
    }

    /**
     * Opens the dialog, presses Save and reads the saved file back.
     */
    XComponent editAndSave(byte[] document, Processor processor) throws Exception {
        // The save target starts empty, so whatever is read back can only come from the editor's
        // save.
        save = TestDocuments.tempFile(new byte[0]);
        open(document, processor, save.getPath());
        waitForDocument();
        // invokeAndWait returns only after the click handler has run on the event thread, and the
        // saved file is read right after.
        SwingUtilities.invokeAndWait(() -> editor.SAVE.doClick());
        return OOService.getDefaultService().loadHiddenDocumentFromByteArray(Files.readAllBytes(save.toPath()));
    }

    /**
     * The option pane of the message or question box shown over the editor.
     */
    static JOptionPane message() throws Exception {
        // A one-element array lets the lambda keep the box it found; the last showing match in the
        // window list wins.
        JDialog[] box = new JDialog[1];
        assertTrue(TestDocuments.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && !(w instanceof OOEditor) && w.isShowing()) box[0] = (JDialog) w;
            }
            return box[0] != null;
        }));
        // Expects the option pane to be the first child of the dialog's content pane.
        return (JOptionPane) box[0].getContentPane().getComponent(0);
    }

    static OOEditor showing() {
        for (Window w : Window.getWindows()) {
            if (w instanceof OOEditor && w.isShowing()) return (OOEditor) w;
        }
        return null;
    }

    void pressOk() throws Exception {
        SwingUtilities.invokeAndWait(() -> editor.OK.doClick());
        // OK must close the dialog and let the dialog thread end within twenty seconds.
        dialog.join(20000);
        assertFalse(dialog.isAlive());
    }

    @Test
    public void savesTheProcessedDocumentAsWordAndClosesOnOk() throws Exception {
        XComponent saved = editAndSave(TestDocuments.template("cmd"), new Tests.TWriter());
        // The saved file starts with the first byte that isOleFile checks, and reloading it shows
        // the processed text.
        assertEquals((byte) 0xD0, Files.readAllBytes(save.toPath())[0]);
        assertTrue(OOService.getTextDocument(saved).getText().getString().startsWith("Dear valueOf:name,"));
        OOService.closeDocument(saved);

        // closing from the title bar with unsaved changes asks, and Cancel keeps the dialog
        UnoRuntime.queryInterface(XModifiable.class, OOPanel.getModel(editor.ooPanel.getBean())).setModified(true);
        // invokeLater rather than invokeAndWait, because the close handler shows a modal question
        // box that blocks until it is answered.
        SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
        JOptionPane ask = message();
        SwingUtilities.invokeAndWait(() -> ask.setValue(JOptionPane.CANCEL_OPTION));
        // An empty task on the event thread returns only after events already queued there, such
        // as those from the Cancel answer, have run; only then is the dialog checked to be still
        // showing.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(editor.isShowing());
        pressOk();
    }

    @Test
    public void savesASpreadsheetAsExcel() throws Exception {
        XComponent calc = TestDocuments.newHidden("scalc");
        XSpreadsheet sheet = UnoRuntime.queryInterface(XSpreadsheet.class,
                OOService.getXSpreadsheetDocument(calc).getSheets().getByName("Sheet1"));
        sheet.getCellByPosition(0, 0).setValue(42);
        byte[] xlsx = OOService.storeToBytes(calc, TestDocuments.filter("Calc MS Excel 2007 XML"));
        OOService.closeDocument(calc);

        // The spreadsheet goes in as xlsx bytes, with no processor.
        XComponent saved = editAndSave(xlsx, null);
        pressOk();
        assertEquals((byte) 0xD0, Files.readAllBytes(save.toPath())[0]);
        sheet = UnoRuntime.queryInterface(XSpreadsheet.class,
                OOService.getXSpreadsheetDocument(saved).getSheets().getByName("Sheet1"));
        assertEquals(42, sheet.getCellByPosition(0, 0).getValue(), 0);
        OOService.closeDocument(saved);
    }

    @Test
    public void showsAFailedSaveAndStaysOpen() throws Exception {
        // The save path lies in a directory the test does not create, so writing it fails.
        open(TestDocuments.text("kept"), null, new File(System.getProperty("java.io.tmpdir"), "peldario-missing/out.doc").getPath());
        waitForDocument();
        // invokeLater, because the modal error box would keep invokeAndWait from returning.
        SwingUtilities.invokeLater(() -> editor.SAVE.doClick());
        JOptionPane error = message();
        assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
        SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
        assertTrue(editor.isShowing());
        // After the error has been dismissed, Cancel still closes the dialog.
        SwingUtilities.invokeAndWait(() -> editor.CANCEL.doClick());
        dialog.join(20000);
        assertFalse(dialog.isAlive());
    }

    @Test
    public void showsAFailedLoadAndCloses() throws Exception {
        // The load content is an error text, so reading fails, the box shows that text, and
        // dismissing the box ends the dialog.
        open("Error: document is gone".getBytes(), null, TestDocuments.tempFile(new byte[0]).getPath());
        JOptionPane error = message();
        assertTrue(error.getMessage().toString().contains("Error: document is gone"));
        // The editor is reached through the message box's owner window.
        OOEditor failed = (OOEditor) SwingUtilities.getWindowAncestor(error).getOwner();
        SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
        dialog.join(20000);
        assertFalse(dialog.isAlive());
        // the bean's connection is stopped, though it never had a window to release
        assertTrue(TestDocuments.waitFor(() -> failed.ooPanel.getBean() == null));
    }

    @Test
    public void eachBeanKeepsItsOwnConnection() throws Exception {
        // Each created bean must own its own office connection rather than share one.
        OOoBean first = OOPanel.createBean();
        OOoBean second = OOPanel.createBean();
        assertNotSame(second.getOOoConnection(), first.getOOoConnection());
        // lets each bean's connection watcher finish its first call to the office before it stops
        Thread.sleep(500);
        first.stopOOoConnection();
        second.stopOOoConnection();
    }
}
