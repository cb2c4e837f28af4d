/*
 * Adapts an OOoBean to DocumentContext: the component context comes from the default OOService,
 * fetched once at construction, while text and spreadsheet documents come from static OOPanel
 * helpers given the bean.
 */
package peldario.ui.processing.impl;

import com.sun.star.comp.beans.OOoBean;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.XComponentContext;

import peldario.OOService;
import peldario.processing.DocumentContext;
import peldario.ui.OOPanel;

public class OOoBeanProcessingContext implements DocumentContext {

    OOoBean bean;
    OOService resolver;

    public OOoBeanProcessingContext(OOoBean bean) throws Exception {
        this.bean = bean;
        // Any exception from fetching the default service propagates out of the constructor.
        this.resolver = OOService.getDefaultService();
    }

    public XComponentContext getComponentContext() throws Exception {

        return resolver.getComponentContext();
    }

    /**
     * Not cached: every call asks OOPanel again with the bean.
     */
    public XTextDocument getTextDocument() throws Exception {
        return OOPanel.getTextDocument(bean);
    }

    public XSpreadsheetDocument getSpreadsheetDocument() throws Exception {
        return OOPanel.getSpreadsheetDocument(bean);
    }
}
