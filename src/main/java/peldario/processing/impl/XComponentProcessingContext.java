/*
 * Adapts an office component to DocumentContext. The component context comes from the shared
 * default OOService. Each document getter asks the component for that interface through
 * UnoRuntime.
 */
package peldario.processing.impl;

import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import peldario.OOService;
import peldario.processing.DocumentContext;

public class XComponentProcessingContext implements DocumentContext {
    /**
     * Fetched once, when the object is built.
     */
    OOService resolver = OOService.getDefaultService();
    XComponent component;

    public XComponentProcessingContext(XComponent component) throws Exception {
        this.component = component;
    }

    @Override
    public XComponentContext getComponentContext() throws Exception {
        return resolver.getComponentContext();
    }

    @Override
    public XTextDocument getTextDocument() throws Exception {
        // Gives null when the component is not a text document, for example a spreadsheet.
        return UnoRuntime.queryInterface(XTextDocument.class, component);
    }

    @Override
    public XSpreadsheetDocument getSpreadsheetDocument() throws Exception {
        return UnoRuntime.queryInterface(XSpreadsheetDocument.class, component);
    }
}
