/*
 * Moves document bytes over HTTP. Reading takes the whole response body of the load URL, and
 * saving posts the document Base64-encoded and then URL-encoded. A body starting with "Error:" is
 * raised as an exception, and an empty body yields null.
 */
package peldario.provisioning.impl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import peldario.provisioning.Provider;
import peldario.util.Base64;

public class DocumentUrlProvider implements Provider {
    String loadUrl;
    String saveUrl;
    String newDocUrl;

    public DocumentUrlProvider(String loadUrl, String saveUrl, String newDocUrl) {
       this.loadUrl = loadUrl;
       this.saveUrl = saveUrl;
       this.newDocUrl = newDocUrl;
    }

    public DocumentUrlProvider(String loadUrl, String saveUrl) {
       // Defaults the blank-document URL to the office factory for a new text document.
       this(loadUrl,saveUrl,"private:factory/swriter");
    }

    @Override
    public String getNewDocUrl() {
        return newDocUrl;
    }

    @Override
    public byte[] readDocument() throws Exception {
        URL url = new URL(loadUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoInput(true);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        InputStream is = conn.getInputStream();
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
        if (b != null && b.length > 6 && b[0] == 'E' && b[1] == 'r' && b[2] == 'r' && b[3] == 'o' && b[4] == 'r' && b[5] == ':')
            throw new RuntimeException(new String(b));
        return b!=null && b.length>0 ? b : null; 
    }

    @Override
    public void writeDocument(byte[] b) throws Exception {
        // Splits at the first '?': the part up to and including the '?' is the target, and the
        // rest opens the body. With ".../save?id=5&doc=" the body is "id=5&doc=" followed by the
        // encoded document, so the query must end in a parameter name and '='.
        int i = saveUrl.indexOf("?");
        String s1 = saveUrl;
        String s2 = null;
        if (i != -1) {
            s1 = saveUrl.substring(0,i+1);
            s2 = saveUrl.substring(i + 1,saveUrl.length());
        }
        URL url = new URL(s1);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        OutputStreamWriter writer = new OutputStreamWriter (conn.getOutputStream());
        if (s2 != null) writer.write(s2);
        s1 = new String(Base64.encode(b));
        writer.write(URLEncoder.encode(s1,"UTF-8"));
        writer.flush();
        writer.close();
        // Reading the response completes the request; an HTTP error status surfaces as an
        // IOException.
        conn.getInputStream();
        conn.disconnect();
    }
    
    @Override
    public boolean isWritable() {
        return true;
    }
}
