package peldario.processing;

import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XIndexAccess;
import com.sun.star.table.XCellRange;
import com.sun.star.table.XTableRows;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XReplaceable;
import com.sun.star.util.XSearchDescriptor;

import peldario.OOService;

/**
 * Fills a Writer template: ${name} placeholders from the parameters, and table rows whose first
 * cell holds #{command} from the rows that command fetches.
 */
public class Writer {

    public static final PropertyValue[] AS_TEXT = OOService.addProperty(null, "FilterName", "Text");
    public static final PropertyValue[] AS_HTML = OOService.addProperty(null, "FilterName", "HTML (StarWriter)");
    public static final PropertyValue[] AS_XHTML = OOService.addProperty(null, "FilterName", "XHTML Writer File");

    XTextDocument document;

    public Writer(XTextDocument document) {
        this.document = document;
    }

    public XTextDocument getDocument() {
        return document;
    }

    /**
     * Replaces every ${name} in the text, tables included, with ctx.getParameter(name).
     */
    public void processParameters(ProcessingContext ctx) throws Exception {
        XReplaceable replaceable = UnoRuntime.queryInterface(XReplaceable.class, document);
        XSearchDescriptor search = replaceable.createSearchDescriptor();
        search.setSearchString("\\$\\{[^}]*\\}");
        OOService.setObjectProperty(search, "SearchRegularExpression", Boolean.TRUE);
        XIndexAccess found = replaceable.findAll(search);
        for (int i = 0; i < found.getCount(); i++) {
            XTextRange range = UnoRuntime.queryInterface(XTextRange.class, found.getByIndex(i));
            String placeholder = range.getString();
            range.setString(ctx.getParameter(placeholder.substring(2, placeholder.length() - 1)));
        }
    }

    /**
     * In every text table, a row whose first cell holds #{command} runs the command once and
     * takes one row per fetched result: the first in the command row itself, each further one in
     * a new row below it. A command that fetches nothing removes its row.
     */
    public void processCommands(ProcessingContext ctx) throws Exception {
        XTextTablesSupplier supplier = UnoRuntime.queryInterface(XTextTablesSupplier.class, document);
        XIndexAccess tables = UnoRuntime.queryInterface(XIndexAccess.class, supplier.getTextTables());
        for (int t = 0; t < tables.getCount(); t++) {
            XTextTable table = UnoRuntime.queryInterface(XTextTable.class, tables.getByIndex(t));
            XCellRange cells = UnoRuntime.queryInterface(XCellRange.class, table);
            XTableRows rows = table.getRows();
            int columns = table.getColumns().getCount();
            for (int row = 0; row < rows.getCount(); row++) {
                String first = cell(cells, 0, row).getString().trim();
                if (!first.startsWith("#{") || !first.endsWith("}")) continue;
                ctx.execCommand(first.substring(2, first.length() - 1));
                int next = row;
                String[] values;
                while ((values = ctx.fetchCommand()) != null) {
                    if (next > row) rows.insertByIndex(next, 1);
                    for (int c = 0; c < columns; c++) {
                        cell(cells, c, next).setString(c < values.length ? values[c] : "");
                    }
                    next++;
                }
                if (next == row) rows.removeByIndex(row, 1);
                row = next - 1;
            }
        }
    }

    static XText cell(XCellRange cells, int column, int row) throws Exception {
        return UnoRuntime.queryInterface(XText.class, cells.getCellByPosition(column, row));
    }
}
