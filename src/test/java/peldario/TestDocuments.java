/*
 * Builds test documents through the default service's hidden loading, stores them with the writer8
 * filter and closes them, so callers receive only bytes and must load those again. It also
 * supplies temp files and a polling helper used by the tests.
 */
package peldario;

import com.sun.star.beans.PropertyValue;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.text.XText;
import com.sun.star.text.XTextTable;
import com.sun.star.uno.UnoRuntime;

import java.io.File;
import java.nio.file.Files;

/**
 * Documents for the tests, made through the office and stored as OpenDocument: a text, or a
 * template with ${name} and a three-column table whose next rows hold #{command}.
 */
public class TestDocuments {

    /**
     * A one-element argument array that names an export filter.
     */
    public static PropertyValue[] filter(String name) {
        return OOService.addProperty(null, "FilterName", name);
    }

    public static XComponent newHidden(String factory) throws Exception {
        return OOService.getDefaultService().loadHiddenDocumentFromURL("private:factory/" + factory);
    }

    public static byte[] text(String s) throws Exception {
        XComponent c = newHidden("swriter");
        OOService.getTextDocument(c).getText().setString(s);
        return storeAndClose(c);
    }

    /**
     * The table gets a header row plus one row per command, in three columns. A1 holds "head", and
     * the following first cells hold the commands: template("a", "b") gives three rows with #{a}
     * in A2 and #{b} in A3. ${name} stays in the body text before the table.
     */
    public static byte[] template(String... commands) throws Exception {
        XComponent c = newHidden("swriter");
        XText text = OOService.getTextDocument(c).getText();
        text.setString("Dear ${name},");
        XMultiServiceFactory factory = UnoRuntime.queryInterface(XMultiServiceFactory.class, c);
        XTextTable table = UnoRuntime.queryInterface(XTextTable.class,
                factory.createInstance("com.sun.star.text.TextTable"));
        table.initialize(commands.length + 1, 3);
        text.insertTextContent(text.getEnd(), table, false);
        UnoRuntime.queryInterface(XText.class, table.getCellByName("A1")).setString("head");
        for (int i = 0; i < commands.length; i++) {
            UnoRuntime.queryInterface(XText.class, table.getCellByName("A" + (i + 2))).setString("#{" + commands[i] + "}");
        }
        return storeAndClose(c);
    }

    public static File tempFile(byte[] content) throws Exception {
        // Each call makes a new file that is removed when the JVM exits; the suffix is the same
        // whatever the content is.
        File f = File.createTempFile("peldario", ".doc");
        f.deleteOnExit();
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Polls until the condition holds or twenty seconds have passed, and returns its last answer.
     */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // After the loop the condition is called once more, so a success found on the last poll is
        // still reported.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(100);
        return condition.call();
    }

    static byte[] storeAndClose(XComponent c) throws Exception {
        byte[] b = OOService.storeToBytes(c, filter("writer8"));
        OOService.closeDocument(c);
        return b;
    }
}
