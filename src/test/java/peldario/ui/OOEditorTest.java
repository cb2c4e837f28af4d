package peldario.ui;

import static org.junit.Assert.*;

import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheet;
import com.sun.star.uno.UnoRuntime;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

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

    /**
     * Opens the dialog on load and save, as a program would, presses Save, reads the saved file
     * back, then presses OK and waits for the dialog to go.
     */
    XComponent editAndSave(byte[] document, Processor processor) throws Exception {
        load = File.createTempFile("editor", ".doc");
        save = File.createTempFile("editor", ".doc");
        Files.write(load.toPath(), document);
        Thread dialog = new Thread(() -> {
            try {
                OOVisual.embedDocumentDialog(null, "Test", new DocumentFileProvider(load.getPath(), save.getPath()),
                        processor, new Tests.TSourceContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        dialog.start();
        OOEditor[] editor = new OOEditor[1];
        assertTrue(TestDocuments.waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof OOEditor && w.isShowing()) editor[0] = (OOEditor) w;
            }
            return editor[0] != null && editor[0].ooPanel.getBean() != null && editor[0].ooPanel.getBean().getFrame() != null;
        }));
        SwingUtilities.invokeAndWait(() -> editor[0].SAVE.doClick());
        XComponent saved = OOService.getDefaultService().loadHiddenDocumentFromByteArray(Files.readAllBytes(save.toPath()));

        SwingUtilities.invokeAndWait(() -> editor[0].OK.doClick());
        dialog.join(20000);
        assertFalse(dialog.isAlive());
        return saved;
    }

    @Test
    public void savesTheProcessedDocumentAsWordAndClosesOnOk() throws Exception {
        XComponent saved = editAndSave(TestDocuments.template("cmd"), new Tests.TWriter());
        assertEquals((byte) 0xD0, Files.readAllBytes(save.toPath())[0]);
        assertTrue(OOService.getTextDocument(saved).getText().getString().startsWith("Dear valueOf:name,"));
        OOService.closeDocument(saved);
    }

    @Test
    public void savesASpreadsheetAsExcel() throws Exception {
        XComponent calc = TestDocuments.newHidden("scalc");
        XSpreadsheet sheet = UnoRuntime.queryInterface(XSpreadsheet.class,
                OOService.getXSpreadsheetDocument(calc).getSheets().getByName("Sheet1"));
        sheet.getCellByPosition(0, 0).setValue(42);
        byte[] xls = OOService.storeToBytes(calc, TestDocuments.filter("MS Excel 97"));
        OOService.closeDocument(calc);

        XComponent saved = editAndSave(xls, null);
        assertEquals((byte) 0xD0, Files.readAllBytes(save.toPath())[0]);
        sheet = UnoRuntime.queryInterface(XSpreadsheet.class,
                OOService.getXSpreadsheetDocument(saved).getSheets().getByName("Sheet1"));
        assertEquals(42, sheet.getCellByPosition(0, 0).getValue(), 0);
        OOService.closeDocument(saved);
    }
}
