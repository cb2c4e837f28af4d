/*
 * Loads and saves a document's bytes, and names the URL for a blank one.
 */
package peldario.provisioning;

public interface Provider {
    String getNewDocUrl();
    byte[] readDocument() throws Exception;
    void writeDocument(byte[] bytes) throws Exception;
    boolean isWritable();
}
