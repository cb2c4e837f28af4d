/*
 * Tests the file and URL providers: reading, writing, an empty source that reads as null, and a
 * body holding "Error: no such document" that surfaces as a RuntimeException carrying that text.
 * The URL test starts stubs/DocumentServer.java as a separate Java process on a free port, waits
 * for its first output line and destroys it in finally.
 */
package peldario.provisioning.impl;

import static org.junit.Assert.*;

import com.sun.star.lang.XComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import peldario.OOService;
import peldario.OOVisual;

public class ProvidersTest {

    /**
     * 256 bytes counting from 0 to 255, so every byte value occurs and any change made on the way
     * would show in the comparison.
     */
    static final byte[] DOCUMENT = new byte[256];
    static {
        for (int i = 0; i < DOCUMENT.length; i++) DOCUMENT[i] = (byte) i;
    }

    /**
     * Reading must throw a RuntimeException whose message is exactly the stored error text.
     */
    static void assertThrowsError(peldario.provisioning.Provider provider) throws Exception {
        try {
            provider.readDocument();
            fail("an Error: body was read as a document");
        } catch (RuntimeException expected) {
            assertEquals("Error: no such document", expected.getMessage());
        }
    }

    @Test
    public void fileProviderReadsWritesAndTurnsErrorContentIntoAnException() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        File load = new File(dir, "a.doc");
        File save = new File(dir, "b.doc");
        Files.write(load.toPath(), DOCUMENT);
        DocumentFileProvider provider = new DocumentFileProvider(load.getPath(), save.getPath());
        assertArrayEquals(DOCUMENT, provider.readDocument());
        provider.writeDocument(new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(save.toPath()));
        // Writing goes only to the save path; the load file keeps its content.
        assertArrayEquals(DOCUMENT, Files.readAllBytes(load.toPath()));

        Files.write(load.toPath(), new byte[0]);
        assertNull(provider.readDocument());
        Files.write(load.toPath(), "Error: no such document".getBytes("UTF-8"));
        assertThrowsError(provider);
    }

    @Test
    public void urlProviderLoadsAndSavesThroughTheDocumentServer() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        Files.write(new File(dir, "a.doc").toPath(), DOCUMENT);
        Files.write(new File(dir, "empty.doc").toPath(), new byte[0]);
        Files.write(new File(dir, "error.doc").toPath(), "Error: no such document".getBytes("UTF-8"));
        int port;
        // Binding port 0 lets the system choose a free port; the socket is then closed so the
        // server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DocumentServer.java", dir.getPath(), String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, which must announce that it is
            // serving, before any request is sent.
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("DocumentServer serving"));
            String url = "http://127.0.0.1:" + port + "/";

            DocumentUrlProvider provider = new DocumentUrlProvider(url + "a.doc", url + "b.doc?id=5&doc=");
            // The bytes that were read are written straight back, so the server's b.doc must hold
            // the same 256 bytes.
            provider.writeDocument(provider.readDocument());
            assertArrayEquals(DOCUMENT, Files.readAllBytes(new File(dir, "b.doc").toPath()));

            assertThrowsError(new DocumentUrlProvider(url + "error.doc", url + "b.doc?doc="));
            // an empty body: a new Writer document
            XComponent c = OOVisual.loadDocumentFromProvider(new DocumentUrlProvider(url + "empty.doc", url + "b.doc?doc="), null);
            assertNotNull(OOService.getTextDocument(c));
            OOService.closeDocument(c);
        } finally {
            // Stops the server even when an assertion fails.
            server.destroy();
        }
    }
}
