/*
 * Gives a processor the office component context and the document, viewed either as text or as a
 * spreadsheet.
 */
package peldario.processing;

import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.XComponentContext;

public interface DocumentContext {
    XComponentContext getComponentContext() throws Exception;
    XTextDocument getTextDocument() throws Exception;
    XSpreadsheetDocument getSpreadsheetDocument() throws Exception;
}
