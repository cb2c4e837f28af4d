/*
 * Reads a document from a local file and writes it to a file, which is the same one when only one
 * name is given. Reading pulls the whole file into memory.
 */
package peldario.provisioning.impl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import peldario.provisioning.Provider;

public class DocumentFileProvider implements Provider {
    String fileNameLoad;
    String fileNameSave;
    
    public DocumentFileProvider(String fileNameLoad, String fileNameSave) {
        this.fileNameLoad = fileNameLoad;
        this.fileNameSave = fileNameSave;
    }

    public DocumentFileProvider(String fileNameLoad) {
        this.fileNameSave = fileNameLoad;
        this.fileNameLoad = fileNameLoad;
    }

    @Override
    public String getNewDocUrl() {
        // No blank-document URL is offered here.
        return null;
    }
    
    @Override
    public byte[] readDocument() throws Exception {
        FileInputStream is = new FileInputStream(fileNameLoad);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int k = 0;
        byte [] buf = new byte[4096];
        try {
            while ((k = is.read(buf)) > 0) {
                o.write(buf,0,k);
            }
        } finally {
            is.close();
        }
       
        byte [] b = o.toByteArray();
        // Only content longer than six bytes is checked: exactly "Error:" comes back as data,
        // while "Error: x" becomes a RuntimeException holding the whole text.
        if (b != null && b.length > 6 && b[0] == 'E' && b[1] == 'r' && b[2] == 'r' && b[3] == 'o' && b[4] == 'r' && b[5] == ':')
            throw new RuntimeException(new String(b));
        // An empty file yields null, not an empty array.
        return b!=null && b.length>0 ? b : null; 
    }

    @Override
    public void writeDocument(byte[] b) throws Exception {
        // Replaces existing content; the stream is closed even if writing fails.
        FileOutputStream os = new FileOutputStream(fileNameSave);
        try {
            os.write(b);
        } finally {
            os.close();
        }
    }
    
    @Override
    public boolean isWritable() {
        return true;
    }
}
