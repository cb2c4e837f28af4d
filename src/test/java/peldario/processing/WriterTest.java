/*
 * Tests Writer on templates from TestDocuments loaded hidden. One test runs Tests.TWriter with its
 * test source, and the other drives processCommands directly with a context whose commands fetch
 * one row or none. The helpers read the first text table back cell by cell through Writer.cell.
 */
package peldario.processing;

import static org.junit.Assert.*;

import com.sun.star.container.XIndexAccess;
import com.sun.star.lang.XComponent;
import com.sun.star.table.XCellRange;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextTable;
import com.sun.star.text.XTextTablesSupplier;
import com.sun.star.uno.UnoRuntime;

import org.junit.Test;

import peldario.OOService;
import peldario.TestDocuments;
import peldario.Tests;
import peldario.processing.impl.XComponentProcessingContext;

public class WriterTest {

    static XComponent load(String... commands) throws Exception {
        return OOService.getDefaultService().loadHiddenDocumentFromByteArray(TestDocuments.template(commands));
    }

    static XTextTable table(XComponent c) throws Exception {
        XIndexAccess tables = UnoRuntime.queryInterface(XIndexAccess.class,
                UnoRuntime.queryInterface(XTextTablesSupplier.class, c).getTextTables());
        return UnoRuntime.queryInterface(XTextTable.class, tables.getByIndex(0));
    }

    /**
     * Reads every column of one row into strings; index 0 is the header row.
     */
    static String[] row(XTextTable table, int row) throws Exception {
        XCellRange cells = UnoRuntime.queryInterface(XCellRange.class, table);
        String[] values = new String[table.getColumns().getCount()];
        for (int c = 0; c < values.length; c++) values[c] = Writer.cell(cells, c, row).getString();
        return values;
    }

    @Test
    public void fillsParametersAndCommandRowsOfAHiddenDocument() throws Exception {
        XComponent c = load("cmd");
        new Tests.TWriter().processDocument(new XComponentProcessingContext(c), new Tests.TSourceContext());

        assertTrue(OOService.getTextDocument(c).getText().getString().startsWith("Dear valueOf:name,"));
        XTextTable table = table(c);
        // The template has a header and one command row. 51 rows afterwards means 50 fetched rows:
        // the first takes over the command row and 49 are inserted below it.
        assertEquals(51, table.getRows().getCount());
        assertArrayEquals(new String[] {"head", "", ""}, row(table, 0));
        // The first fetched row differs from the rest, which repeat 11, 22, 33 down to the last
        // row, index 50.
        assertArrayEquals(new String[] {"21", "32", "5553433"}, row(table, 1));
        assertArrayEquals(new String[] {"11", "22", "33"}, row(table, 2));
        assertArrayEquals(new String[] {"11", "22", "33"}, row(table, 50));
        OOService.closeDocument(c);
    }

    @Test
    public void commandsWithoutRowsRemoveTheirRowAndShortRowsLeaveCellsEmpty() throws Exception {
        // The table rows are head, #{none}, #{short}, #{none}.
        XComponent c = load("none", "short", "none");
        ProcessingContext ctx = new ProcessingContext() {
            String command;
            public String getParameter(String name) {
                return name;
            }
            public void execCommand(String command) {
                this.command = command;
            }
            public String[] fetchCommand() {
                // "short" yields one single-value row once; clearing command makes the next fetch
                // return null, and "none" yields nothing at all.
                String[] row = "short".equals(command) ? new String[] {"only"} : null;
                command = null;
                return row;
            }
        };
        XTextDocument doc = OOService.getTextDocument(c);
        // In the trace, row 1 (none) is removed and row is set back to 0, so the loop's increment
        // lands on #{short], which has moved up to index 1. That row gets its value, and the last
        // none row, now at index 2, is removed.
        new Writer(doc).processCommands(ctx);

        XTextTable table = table(c);
        // Only head and the short row remain; the missing columns of the short row are set to
        // empty strings.
        assertEquals(2, table.getRows().getCount());
        assertArrayEquals(new String[] {"only", "", ""}, row(table, 1));
        OOService.closeDocument(c);
    }
}
