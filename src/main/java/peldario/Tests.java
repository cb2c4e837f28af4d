/*
 * Test doubles for the processing pipeline, plus a dispatch interceptor for an office frame.
 * TSourceContext supplies fixed parameters and serves two canned command rows by turns. TWriter
 * wraps the given text document in a Writer and hands it the parameters first, then the commands
 * from a ProcessingContext. MenuInterceptor sits in a frame's dispatch chain: it claims the two
 * save commands for itself and passes every other command to the next provider.
 */
package peldario;

import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.FeatureStateEvent;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XDispatchProviderInterceptor;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.XComponent;
import com.sun.star.text.XTextDocument;
import com.sun.star.util.URL;

import javax.swing.SwingUtilities;

import peldario.processing.DocumentContext;
import peldario.processing.ProcessingContext;
import peldario.processing.Processor;
import peldario.processing.Writer;

public class Tests {
    
    public static class TSourceContext implements ProcessingContext {

        @Override
        public String getParameter(String name) throws Exception {
            // Echoes the name behind a fixed prefix, so "title" yields "valueOf:title"; every name
            // gets a value.
            return "valueOf:"+name;
        }

        /**
         * Counts fetches; execCommand sets it back to 0, so the next fetch starts again from the
         * first count.
         */
        int rc = 0;
        String [][] commands = new String[][] {{"11","22","33","11","22","33"},{"21","32","5553433","5411","22","33"}};
        
        @Override
        public void execCommand(String command) throws Exception {
            rc = 0;
        }
        

        @Override
        public String[] fetchCommand() throws Exception {
            // The pre-increment picks the row by parity: the first call gives rc 1 and row 1, the
            // second gives rc 2 and row 0. Once rc passes 50 with no execCommand in between, every
            // call returns null.
            if (++rc <= 50) return commands[rc % 2];
            return null;
        }
    }
    
    public static class TWriter implements Processor {

        @Override
        public void processDocument(DocumentContext context, ProcessingContext srcContext) throws Exception {
            Writer w = new Writer(context.getTextDocument());
            XTextDocument xDoc = w.getDocument();
            xDoc.getText();
            // Parameters are handed over before any command is fetched.
            w.processParameters(srcContext);
            w.processCommands(srcContext);
        }
    }
    
    public static class MenuInterceptor implements XDispatchProviderInterceptor, XDispatch {

        private XDispatchProvider xDispatchProviderMaster;
        private XDispatchProvider xDispatchProviderSlave;
        private XComponent xComponent;
        
        public MenuInterceptor(XComponent xComponent) {
            this.xComponent = xComponent;
        }
        
        public XDispatch queryDispatch(URL url, String targetFrameName, int searchFlags) {
            // Only an exact match of either save command is answered by this object. Any other URL
            // goes to the next provider in the chain, or gets no dispatch when none has been set.
            if (url.Complete.compareTo(".uno:SaveAs") == 0 || url.Complete.compareTo(".uno:Save") == 0) {
                System.out.println("Intercept Save or SaveAs!");
                return this;
            }
            if (xDispatchProviderSlave != null)
                return xDispatchProviderSlave.queryDispatch(url, targetFrameName, searchFlags);
            else return null;
        }

        public XDispatch[] queryDispatches(DispatchDescriptor[] dd) {
            return getSlaveDispatchProvider().queryDispatches(dd);
            
        }

        public XDispatchProvider getSlaveDispatchProvider() {
            System.out.println("Get Slave");
            return xDispatchProviderSlave;
        }

        public void setSlaveDispatchProvider(XDispatchProvider xdp) {
            System.out.println("Set Slave");
            xDispatchProviderSlave = xdp;
        }

        public XDispatchProvider getMasterDispatchProvider() {
            System.out.println("Get Master");
            return xDispatchProviderMaster;
        }

        public void setMasterDispatchProvider(XDispatchProvider xdp) {
            System.out.println("Set Master");
            xDispatchProviderMaster = xdp;
        }

        public void dispatch(URL url, PropertyValue[] pv) {
            SwingUtilities.invokeLater( new Runnable (){
                public void run() {
                }
            });
        }

        public void addStatusListener(XStatusListener xs, URL url) {
            // Only plain Save is reported back, at once and as enabled; a listener for SaveAs gets
            // no event here.
            if (url.Complete.compareTo(".uno:Save") == 0) {
                FeatureStateEvent aEvent = new FeatureStateEvent();
                aEvent.FeatureURL = url;
                aEvent.Source = this;
                aEvent.IsEnabled = true;
                aEvent.Requery = false;
                xs.statusChanged(aEvent);
            }        
        }

        public void removeStatusListener(XStatusListener xs, URL url) {
        }
    }

}
