/*
 * Swing panel that embeds an office document view and moves its content to and from a Provider.
 * The bean and its own office connection are made in the constructor. openBeanWindow must run once
 * the panel is showing; loadDocument then fills the view and runs the Processor, and storeDocument
 * and checkStore write the document back. closeBeanWindow ends it all, after which the panel has
 * no bean. The document's modified flag is cleared after each load and each store.
 */
package peldario.ui;

import com.sun.star.beans.PropertyValue;
import com.sun.star.comp.beans.Frame;
import com.sun.star.comp.beans.LocalOfficeConnection;
import com.sun.star.comp.beans.OOoBean;
import com.sun.star.comp.beans.OfficeConnection;
import com.sun.star.frame.XModel;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XModifiable;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import peldario.OOService;
import peldario.processing.ProcessingContext;
import peldario.processing.Processor;
import peldario.provisioning.Provider;
import peldario.ui.processing.impl.OOoBeanProcessingContext;

/**
 * OO Editor panel.
 */
public class OOPanel extends JPanel {

    OOoBean bean;
    Provider provider;
    Processor processor;
    ProcessingContext srcContext;
    
    public OOPanel(Provider provider, Processor processor, ProcessingContext srcContext) throws Exception {
        this.provider = provider;
        this.processor = processor;
        this.srcContext = srcContext;
        
        this.bean = createBean();

        setLayout(new BorderLayout());
        add(bean, BorderLayout.CENTER);

    }

    public void openBeanWindow() throws Exception {
        bean.aquireSystemWindow();
    }

    /**
     * The connection is stopped even when releasing the window fails, as it does when no document
     * was loaded.
     */
    public void closeBeanWindow() throws Exception {
        try {
            bean.releaseSystemWindow();
        } finally {
            bean.stopOOoConnection();
            bean = null;
        }
    }

    public boolean isText() throws Exception {
        // Both type checks go through getModel and throw when the view has no frame or controller.
        return getTextDocument(bean) != null;
    }

    public boolean isCalc() throws Exception {
        return getSpreadsheetDocument(bean) != null;
    }


    public void loadDocument() throws Exception {
        byte [] loadData = provider.readDocument();
        // Only data that was read is passed to the processor; a blank document from getNewDocUrl
        // is left as the office creates it.
        if (loadData != null) {
            bean.loadFromByteArray(loadData, null);
            if (processor != null) {
                processor.processDocument(new OOoBeanProcessingContext(bean), srcContext);
            }
        } else {
            bean.loadFromURL(provider.getNewDocUrl(), null);
        }
        // The refresh is queued on the Swing event thread rather than run inline.
        SwingUtilities.invokeLater(new Runnable () {

            public void run() {
                updateUI();
            }
        });
        XModifiable xModified = UnoRuntime.queryInterface(XModifiable.class, getModel(bean));
        // Because the flag is cleared here, changes made by the processor do not count as unsaved
        // edits.
        xModified.setModified(false);
    }

    void storeDocument()  throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();

        PropertyValue[] propertyvalue = new PropertyValue[2];
        // *********
        // Nastaveni vlastnosti pro export
        // *********
        propertyvalue[0] = new PropertyValue();
        propertyvalue[0].Name = "Overwrite";
        propertyvalue[0].Value = new Boolean(true);
        propertyvalue[1] = new PropertyValue();
        propertyvalue[1].Name = "FilterName";
        // The export format follows the document type: a spreadsheet is saved as MS Excel 97, and
        // anything else, text included, as MS Word 97.
        if (isCalc())
            propertyvalue[1].Value = "MS Excel 97";
        else
            propertyvalue[1].Value = "MS Word 97";

        bean.storeToStream(o,propertyvalue);

        byte [] b = o.toByteArray();

        // The flag is cleared only after the provider has accepted the bytes; if writeDocument
        // throws, the document still counts as modified.
        provider.writeDocument(b);
        XModifiable xModified = UnoRuntime.queryInterface(XModifiable.class, getModel(bean));
        xModified.setModified(false);
    }

    protected boolean checkStore() throws Exception {
        XModel xModel = getModel(bean);
        XModifiable xModified = UnoRuntime.queryInterface(XModifiable.class,
                xModel);
        if (xModified.isModified()) {
            // The confirm box offers Yes, No and Cancel. Yes stores and allows closing, No allows
            // closing without storing, and Cancel or dismissing the box returns false. A failing
            // store throws out of here instead of returning.
            int c = JOptionPane.showConfirmDialog(null,
                    "Přejete si uložit změny v dokumentu?");
            if (c == JOptionPane.YES_OPTION) {
                    storeDocument();
                    return true;
            } else if (c == JOptionPane.NO_OPTION) {
                return true;
            } else return false;
        }
        return true;
    }

    static public XModel getModel(OOoBean bean) throws Exception {
        Frame f = bean.getFrame();

        // A missing frame or controller ends in a RuntimeException rather than a null model.
        if (f == null || f.getController() == null) {
            throw new RuntimeException("Can't get OOobBean XModel.");
        }
        return f.getController().getModel();
    }

    static public OOoBean createBean() throws Exception {

        OOService.getDefaultService();

        // Each bean has its own connection, and its getOOoConnection returns that one, so closing
        // one panel leaves the others connected.
        final LocalOfficeConnection loc;
        // The connection hands out the component context of the shared default OOService; if that
        // fails, the error is printed and null is returned.
        return new OOoBean(loc = new LocalOfficeConnection() {
            @Override
            public XComponentContext getComponentContext() {
                try {
                    return OOService.getDefaultService().getComponentContext();
                } catch (Exception ex) {
                    System.out.println(ex);
                    return null;
                }
            }

        }) {

            @Override
            public synchronized OfficeConnection getOOoConnection() {
                return loc;
            }
        };
    }

    static public XTextDocument getTextDocument(OOoBean bean) throws Exception {
        return UnoRuntime.queryInterface(XTextDocument.class,
                getModel(bean));
    }
  
    static public XSpreadsheetDocument getSpreadsheetDocument(OOoBean bean) throws Exception {
        return UnoRuntime.queryInterface(XSpreadsheetDocument.class, getModel(bean));
    }

    /**
     * @return the bean
     */
    public OOoBean getBean() {
        return bean;
    }

}
