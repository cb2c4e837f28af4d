package peldario.ui;

import static org.junit.Assert.*;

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
     * Opens the dialog on load and save, as a program would, presses Save and reads the saved file
     * back.
     */
    XComponent editAndSave(byte[] document, Processor processor) throws Exception {
        load = TestDocuments.tempFile(document);
        save = TestDocuments.tempFile(new byte[0]);
        dialog = new Thread(() -> {
            try {
                OOVisual.embedDocumentDialog(null, "Test", new DocumentFileProvider(load.getPath(), save.getPath()),
                        processor, new Tests.TSourceContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.start();
        assertTrue(TestDocuments.waitFor(() -> {
            editor = showing();
            return editor != null && editor.ooPanel.getBean() != null && editor.ooPanel.getBean().getFrame() != null;
        }));
        SwingUtilities.invokeAndWait(() -> editor.SAVE.doClick());
        return OOService.getDefaultService().loadHiddenDocumentFromByteArray(Files.readAllBytes(save.toPath()));
    }

    static OOEditor showing() {
        for (Window w : Window.getWindows()) {
            if (w instanceof OOEditor && w.isShowing()) return (OOEditor) w;
        }
        return null;
    }

    void pressOk() throws Exception {
        SwingUtilities.invokeAndWait(() -> editor.OK.doClick());
        dialog.join(20000);
        assertFalse(dialog.isAlive());
    }

    @Test
    public void savesTheProcessedDocumentAsWordAndClosesOnOk() throws Exception {
        XComponent saved = editAndSave(TestDocuments.template("cmd"), new Tests.TWriter());
        assertEquals((byte) 0xD0, Files.readAllBytes(save.toPath())[0]);
        assertTrue(OOService.getTextDocument(saved).getText().getString().startsWith("Dear valueOf:name,"));
        OOService.closeDocument(saved);

        // closing from the title bar with unsaved changes asks, and Cancel keeps the dialog
        UnoRuntime.queryInterface(XModifiable.class, OOPanel.getModel(editor.ooPanel.getBean())).setModified(true);
        SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
        JDialog[] ask = new JDialog[1];
        assertTrue(TestDocuments.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w != editor && w.isShowing()) ask[0] = (JDialog) w;
            }
            return ask[0] != null;
        }));
        SwingUtilities.invokeAndWait(() -> ((JOptionPane) ask[0].getContentPane().getComponent(0)).setValue(JOptionPane.CANCEL_OPTION));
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

        XComponent saved = editAndSave(xlsx, null);
        pressOk();
        assertEquals((byte) 0xD0, Files.readAllBytes(save.toPath())[0]);
        sheet = UnoRuntime.queryInterface(XSpreadsheet.class,
                OOService.getXSpreadsheetDocument(saved).getSheets().getByName("Sheet1"));
        assertEquals(42, sheet.getCellByPosition(0, 0).getValue(), 0);
        OOService.closeDocument(saved);
    }
}
