/*
 * Integration tests for OOService against a running office. They cover connecting over TCP and a
 * named pipe, splitting connect URLs, reconnecting after the desktop terminates, hidden loading
 * from several sources, exporting through several filters, and the small document helpers. Some
 * tests change static state shared by every test, the connection setting and OOService.connectUrl,
 * and restore it in finally blocks so later tests connect as before. Documents are built with
 * TestDocuments, and the tests close the documents they open.
 */
package peldario;

import static org.junit.Assert.*;

import com.sun.star.awt.XWindow2;
import com.sun.star.beans.PropertyValue;
import com.sun.star.container.XIndexAccess;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XFramesSupplier;
import com.sun.star.lang.DisposedException;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.URL;
import com.sun.star.util.XModifiable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

import peldario.processing.Writer;
import peldario.provisioning.impl.DocumentFileProvider;
import peldario.util.OOInputStream;

public class OOServiceTest {

    /**
     * Filter arguments for storing in the office's "MS Word 97" format, used by the export test.
     */
    static final PropertyValue[] WORD = TestDocuments.filter("MS Word 97");

    /**
     * Asks the component's frame which dispatch would handle .uno:Save. A registered interceptor
     * is returned here as the object itself, which is why the interceptor tests compare by
     * identity.
     */
    static XDispatch saveDispatch(XComponent c) {
        URL url = new URL();
        url.Complete = ".uno:Save";
        return UnoRuntime.queryInterface(XDispatchProvider.class, OOService.getFrame(c)).queryDispatch(url, "", 0);
    }

    /**
     * Whole body text of a Writer component; for a non-text component getTextDocument gives null,
     * so this would throw.
     */
    static String text(XComponent c) {
        return OOService.getTextDocument(c).getText().getString();
    }

    /**
     * True when the array is longer than 8 bytes and its first four bytes match a fixed signature;
     * it is used to check the output of the Word filter.
     */
    static boolean isOleFile(byte[] b) {
        return b.length > 8 && (b[0] & 0xff) == 0xD0 && (b[1] & 0xff) == 0xCF && (b[2] & 0xff) == 0x11 && (b[3] & 0xff) == 0xE0;
    }

    @Test
    public void demoProgramPrintsItsNewDocumentAsXhtmlAndInterceptsSave() throws Exception {
        // The demo prints to System.out, so a capturing stream is swapped in and the original is
        // put back in finally, even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            OOService.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Only checks that the printed output contains the XHTML namespace on an html element.
        assertTrue(printed.toString("UTF-8").contains("<html xmlns=\"http://www.w3.org/1999/xhtml\""));

        XIndexAccess frames = UnoRuntime.queryInterface(XFramesSupplier.class, OOService.getDefaultService().xDesktop).getFrames();
        XComponent c = null;
        // Scans every desktop frame for the title the demo gave its document; if several match the
        // last one wins, and if none match, c stays null and the calls below fail.
        for (int i = 0; i < frames.getCount(); i++) {
            XFrame frame = UnoRuntime.queryInterface(XFrame.class, frames.getByIndex(i));
            if ("New OOService Document".equals(OOService.getProperties(frame).getPropertyValue("Title"))) {
                c = frame.getController().getModel();
            }
        }
        // c is reassigned in the loop, so it is copied into a variable the lambda may capture.
        XComponent demo = c;
        // Polls until the frame's Save dispatch is a MenuInterceptor, rather than checking only
        // once.
        assertTrue(TestDocuments.waitFor(() -> saveDispatch(demo) instanceof Tests.MenuInterceptor));
        OOService.closeDocument(demo);
    }

    @Test
    public void connectsOverTcpAndNamedPipe() throws Exception {
        OOService tcp = OOService.getDefaultService();
        // Repeated calls must hand back the same shared instance.
        assertSame(tcp, OOService.getDefaultService());
        assertNotNull(tcp.getComponentLoader());
        assertNotNull(tcp.getComponentFactory().createInstanceWithContext("com.sun.star.frame.Desktop", tcp.getComponentContext()));

        // nothing listens on this pipe: the service asks the office to accept on it
        OOService.setNamedPipe("peldarioTest");
        try {
            // A new instance is created, so the pipe setting is used instead of the connection the
            // default service already holds.
            OOService pipe = new OOService();
            XComponent c = pipe.getComponentLoader().loadComponentFromURL("private:factory/swriter", "_blank", 0, OOService.HIDDEN);
            assertNotNull(OOService.getTextDocument(c));
            OOService.closeDocument(c);
        } finally {
            // The setting is static, so TCP is restored even when loading over the pipe fails.
            OOService.setTcp();
        }
    }

    @Test
    public void unoUrlsAreSplitOrRejected() throws Exception {
        // The uno: prefix is stripped and only the first two semicolons split, so the third part
        // keeps ";x". A missing prefix, or fewer than three parts, gives null, as the next three
        // asserts show.
        assertArrayEquals(new String[] {"socket,host=h,port=1", "urp", "StarOffice.ServiceManager;x"},
                OOService.parseUnoUrl("uno:socket,host=h,port=1;urp;StarOffice.ServiceManager;x"));
        assertNull(OOService.parseUnoUrl("socket,host=h,port=1;urp;StarOffice.ServiceManager"));
        assertNull(OOService.parseUnoUrl("uno:socket,host=h,port=1"));
        assertNull(OOService.parseUnoUrl("uno:socket,host=h,port=1;urp"));

        // The URL is saved and restored in finally, so a failed assertion cannot leave later tests
        // with an unusable URL.
        String url = OOService.connectUrl;
        OOService.connectUrl = "socket,host=127.0.0.1,port=2083;urp;StarOffice.ServiceManager";
        try {
            // Either constructing the service or asking for its loader must throw a UNO exception
            // whose message begins with the parse error.
            new OOService().getComponentLoader();
            fail("an url without uno: connected");
        } catch (com.sun.star.uno.Exception expected) {
            assertTrue(expected.getMessage().startsWith("Couldn't parse uno-url"));
        } finally {
            OOService.connectUrl = url;
        }
    }

    @Test
    public void reconnectsAfterTheOfficeGoesAway() throws Exception {
        OOService s = OOService.getDefaultService();
        // A global listener is registered first, so the test can check afterwards that losing the
        // office cleared the registration.
        OOVisual.registerComponentEventListener(new com.sun.star.document.XEventListener() {
            public void notifyEvent(com.sun.star.document.EventObject e) {
            }
            public void disposing(com.sun.star.lang.EventObject e) {
            }
        });
        try {
            // Makes sure the service is connected before the desktop is terminated.
            s.getComponentLoader();
            s.xDesktop.terminate();
        } catch (DisposedException gone) {
            // the bridge may go before the answer
        }
        // The service must notice the loss by itself: within the polling time xDesktop becomes
        // null and no global listener remains.
        assertTrue(TestDocuments.waitFor(() -> s.xDesktop == null));
        assertFalse(OOVisual.isComponentEventListener());

        // The same service object must reconnect when it is used again.
        XComponent c = s.loadHiddenDocumentFromURL("private:factory/swriter");
        assertNotNull(OOService.getTextDocument(c));
        OOService.closeDocument(c);
    }

    @Test
    public void loadsHiddenDocumentsFromEverySource() throws Exception {
        // One stored text document, kept both as bytes and as a temp file, feeds all five loaders,
        // so each result is compared with the same text.
        byte[] doc = TestDocuments.text("Hidden hello");
        File file = TestDocuments.tempFile(doc);
        OOService s = OOService.getDefaultService();
        XComponent[] loaded = {
            s.loadHiddenDocumentFromURL("file://" + file.getAbsolutePath()),
            s.loadHiddenDocumentFromByteArray(doc),
            s.loadHiddenDocumentFromOOStream(new OOInputStream(doc)),
            s.loadHiddenDocumentFromProvider(new DocumentFileProvider(file.getPath())),
            s.loadHiddenDocumentFromInputStream(new ByteArrayInputStream(doc))
        };
        for (XComponent c : loaded) {
            assertEquals("Hidden hello", text(c));
            // Hidden loading still creates a frame and a container window, but the window must not
            // be visible.
            assertFalse(UnoRuntime.queryInterface(XWindow2.class, OOService.getFrame(c).getContainerWindow()).isVisible());
            OOService.closeDocument(c);
        }
    }

    @Test
    public void exportsTextHtmlXhtmlAndWord() throws Exception {
        XComponent c = TestDocuments.newHidden("swriter");
        OOService.getTextDocument(c).getText().setString("Exported words");

        // The plain text export must equal, byte for byte, an explicit store with Writer.AS_TEXT.
        byte[] text = OOService.getTextContent(c);
        assertTrue(new String(text, "UTF-8").contains("Exported words"));
        assertArrayEquals(text, OOService.getContent(c, Writer.AS_TEXT));
        String html = new String(OOService.getHtmlContent(c), "UTF-8");
        // The plain HTML export must carry no xmlns, which tells it apart from the XHTML export
        // checked next.
        assertTrue(html.toLowerCase().contains("<html") && html.contains("Exported words") && !html.contains("xmlns"));
        String xhtml = new String(OOService.getXhtmlContent(c), "UTF-8");
        assertTrue(xhtml.contains("http://www.w3.org/1999/xhtml") && xhtml.contains("Exported words"));

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // storeToStream returns the very stream it was given.
        assertSame(o, OOService.storeToStream(c, o, WORD));
        assertTrue(isOleFile(o.toByteArray()));

        // The empty temp file only supplies a path. storeToProvider overwrites it, and loading it
        // back shows that the Word export keeps the text.
        File file = TestDocuments.tempFile(new byte[0]);
        OOService.storeToProvider(c, new DocumentFileProvider(file.getPath()), WORD);
        OOService.closeDocument(c);
        XComponent back = OOService.getDefaultService().loadHiddenDocumentFromURL("file://" + file.getAbsolutePath());
        assertEquals("Exported words", text(back));
        OOService.closeDocument(back);
    }

    @Test
    public void documentHelpers() throws Exception {
        XComponent w = TestDocuments.newHidden("swriter");
        XComponent calc = TestDocuments.newHidden("scalc");
        assertNotNull(OOService.getTextDocument(w));
        // Each typed getter answers null for the other kind of document instead of throwing.
        assertNull(OOService.getTextDocument(calc));
        assertNotNull(OOService.getXSpreadsheetDocument(calc));
        assertNull(OOService.getXSpreadsheetDocument(w));

        OOService.getDocumentProperties(w).setTitle("Helpers");
        assertEquals("Helpers", OOService.getDocumentProperties(w).getTitle());
        // Properties are set through the frame's property set; on an object without one, such as a
        // String, the call must not throw.
        OOService.setObjectProperty(OOService.getFrame(w), "Title", "Helper frame");
        assertEquals("Helper frame", OOService.getProperties(OOService.getFrame(w)).getPropertyValue("Title"));
        OOService.setObjectProperty("no property set", "Title", "ignored");
        // Both ways of reaching the model must give the same UNO object; areSame compares identity
        // across interface proxies.
        assertTrue(UnoRuntime.areSame(w, OOService.getFrame(w).getController().getModel()));
        assertTrue(UnoRuntime.areSame(w, OOService.getModel(w)));

        XModifiable modifiable = UnoRuntime.queryInterface(XModifiable.class, w);
        OOService.setModified(w, true);
        assertTrue(modifiable.isModified());
        OOService.setModified(w, false);
        assertFalse(modifiable.isModified());

        // addProperty returns a new array with the property appended and leaves HIDDEN at one
        // element; starting from null it gives a single-element array.
        PropertyValue[] args = OOService.addProperty(OOService.HIDDEN, "InputStream", "x");
        assertEquals(1, OOService.HIDDEN.length);
        assertEquals("Hidden", args[0].Name);
        assertEquals("InputStream", args[1].Name);
        assertEquals(1, OOService.addProperty(null, "FilterName", "Text").length);

        OOService.closeDocument(w);
        OOService.closeDocument(calc);
        // After closeDocument the component is disposed, so any further call on it throws
        // DisposedException.
        try {
            OOService.getTextDocument(w).getText();
            fail("a closed document still answers");
        } catch (DisposedException expected) {
        }
    }
}
