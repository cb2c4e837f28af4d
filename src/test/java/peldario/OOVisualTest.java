/*
 * Tests OOVisual, which opens documents in visible office windows and manages interceptors and a
 * global event listener. Loading is checked from five sources, from an empty provider and from a
 * new-document factory. Dispatch and context-menu interceptors are registered and released, and
 * the global listener must receive document events only while it is registered.
 */
package peldario;

import static org.junit.Assert.*;

import com.sun.star.awt.XWindow2;
import com.sun.star.document.EventObject;
import com.sun.star.document.XEventListener;
import com.sun.star.lang.XComponent;
import com.sun.star.ui.ContextMenuExecuteEvent;
import com.sun.star.ui.ContextMenuInterceptorAction;
import com.sun.star.ui.XContextMenuInterceptor;
import com.sun.star.uno.UnoRuntime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import peldario.provisioning.impl.DocumentFileProvider;
import peldario.util.OOInputStream;

public class OOVisualTest {

    @Test
    public void loadsDocumentsInAWindowFromEverySource() throws Exception {
        byte[] doc = TestDocuments.text("Visible hello");
        File file = TestDocuments.tempFile(doc);
        // These are the same five sources as the hidden-load test, but here every window must be
        // visible; the second argument is left null throughout.
        XComponent[] loaded = {
            OOVisual.loadDocumentFromURL("file://" + file.getAbsolutePath()),
            OOVisual.loadDocumentFromByteArray(doc, null),
            OOVisual.loadDocumentFromOOStream(new OOInputStream(doc), null),
            OOVisual.loadDocumentFromInputStream(new ByteArrayInputStream(doc), null),
            OOVisual.loadDocumentFromProvider(new DocumentFileProvider(file.getPath()), null)
        };
        for (XComponent c : loaded) {
            assertEquals("Visible hello", OOServiceTest.text(c));
            assertTrue(UnoRuntime.queryInterface(XWindow2.class, OOService.getFrame(c).getContainerWindow()).isVisible());
            OOService.closeDocument(c);
        }

        // no data and no new-document URL: nothing is opened
        assertNull(OOVisual.loadDocumentFromProvider(new DocumentFileProvider(TestDocuments.tempFile(new byte[0]).getPath()), null));
        // A factory URL opens a new empty document, here a spreadsheet.
        XComponent calc = OOVisual.createNewDocument("private:factory/scalc", null);
        assertNotNull(OOService.getXSpreadsheetDocument(calc));
        OOService.closeDocument(calc);
    }

    @Test
    public void interceptsSaveOnTheComponentsFrameUntilReleased() throws Exception {
        XComponent c = OOVisual.createNewDocument("private:factory/swriter", null);
        Tests.MenuInterceptor interceptor = new Tests.MenuInterceptor(c);
        // While registered, the interceptor itself answers the frame's Save query; after release a
        // different dispatch comes back.
        OOVisual.registerDispatchInterceptor(c, interceptor);
        assertSame(interceptor, OOServiceTest.saveDispatch(c));
        OOVisual.releaseDispatchInterceptor(c, interceptor);
        assertNotSame(interceptor, OOServiceTest.saveDispatch(c));

        // This interceptor never changes a menu; it only checks that registering and releasing it
        // complete without error.
        XContextMenuInterceptor menu = new XContextMenuInterceptor() {
            public ContextMenuInterceptorAction notifyContextMenuExecute(ContextMenuExecuteEvent e) {
                return ContextMenuInterceptorAction.IGNORED;
            }
        };
        OOVisual.registerContextMenuInterceptor(menu);
        OOVisual.releaseContextMenuInterceptor(menu);
        OOService.closeDocument(c);
    }

    @Test
    public void globalListenerHearsEveryDocumentUntilReleased() throws Exception {
        // Callbacks arrive on threads other than the test's own, hence the synchronized list.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        XEventListener listener = new XEventListener() {
            public void notifyEvent(EventObject e) {
                events.add(e.EventName);
            }
            public void disposing(com.sun.star.lang.EventObject e) {
            }
        };
        OOVisual.registerComponentEventListener(listener);
        assertTrue(OOVisual.isComponentEventListener());
        XComponent c = TestDocuments.newHidden("swriter");
        // OnCreate is delivered asynchronously, so the test polls for it.
        assertTrue(TestDocuments.waitFor(() -> events.contains("OnCreate")));
        OOService.closeDocument(c);

        OOVisual.releaseComponentEventListener(listener);
        events.clear();
        c = TestDocuments.newHidden("swriter");
        // The absence of an event cannot be polled for, so the test waits a fixed second before
        // checking that no OnCreate arrived after release.
        Thread.sleep(1000);
        assertFalse(events.contains("OnCreate"));
        OOService.closeDocument(c);
    }
}
