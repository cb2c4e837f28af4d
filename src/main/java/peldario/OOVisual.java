/*
 * Static helpers that work through the shared OOService. They load documents into visible frames
 * or create new ones from factory URLs, and a provider with no content becomes a new document.
 * They also add or remove interceptors and listeners: context-menu interceptors on the desktop's
 * current frame, dispatch interceptors on a given document's frame, and global event listeners on
 * the office's GlobalEventBroadcaster. Each register and release pair shares one private worker
 * that takes a release flag. The listener calls also keep a registration flag on the shared
 * service.
 */
package peldario;

import com.sun.star.beans.PropertyValue;
import com.sun.star.document.XEventBroadcaster;
import com.sun.star.document.XEventListener;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatchProviderInterception;
import com.sun.star.frame.XDispatchProviderInterceptor;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.XComponent;
import com.sun.star.ui.XContextMenuInterception;
import com.sun.star.ui.XContextMenuInterceptor;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.swing.JFrame;

import peldario.processing.ProcessingContext;
import peldario.processing.Processor;
import peldario.provisioning.Provider;
import peldario.ui.OOEditor;
import peldario.util.OOInputStream;

public class OOVisual
{
    public OOVisual()
    {
    }

    public static void embedDocumentDialog(
		    JFrame f,
		    String windowTitle,
		    Provider provider,
		    Processor processor,
		    ProcessingContext srcContext)
	throws Exception
    {
	// The editor receives the parent frame, title, provider, processor and context, and this
	// method keeps no reference to it.
	new OOEditor(f, windowTitle, 
			 null, provider, processor, srcContext);
    }

    ///////
    public static XComponent loadDocumentFromURL(String stringUrl) throws Exception
    {
	XComponentLoader loader = OOService.getDefaultService().getComponentLoader();
	// Null load arguments open the document in a visible new frame, unlike OOService's hidden
	// loaders.
	return loader.loadComponentFromURL(stringUrl, "_blank", 0, null);
    }

    public static XComponent loadDocumentFromOOStream(OOInputStream is, PropertyValue[] properties) throws Exception
    {
	XComponentLoader loader = OOService.getDefaultService().getComponentLoader();
	// A null properties array becomes a one-element array holding only the stream. An existing
	// "InputStream" entry is overwritten inside the caller's array.
	return loader.loadComponentFromURL("private:stream", "_blank", 0,
				      OOService.addProperty(properties, "InputStream", is));
    }

    public static XComponent createNewDocument(String newURL, PropertyValue[] properties) throws Exception
    {
	// A null factory URL returns null without connecting to the office.
	if (newURL == null)
	    return null;

	XComponentLoader loader = OOService.getDefaultService().getComponentLoader();
	return loader.loadComponentFromURL(newURL, "_blank", 0,
				      properties);
    }

    public static XComponent loadDocumentFromByteArray(byte[] b, PropertyValue[] properties) throws Exception
    {
	OOInputStream is = new OOInputStream(b);
	return loadDocumentFromOOStream(is, properties);
    }

    public static XComponent loadDocumentFromProvider(Provider provider, PropertyValue[] properties)
	throws Exception
    {
	byte[] b = provider.readDocument();
	
	// An empty or missing stored document means nothing has been saved yet, so a fresh document is
	// created from the provider's new-document URL. If that URL is null, null is returned.
	if (b == null ||
	    b.length == 0)
	{
	    //return new document based on provider url
	    return createNewDocument(provider.getNewDocUrl(), 
				     properties);
	}

	OOInputStream is = new OOInputStream(b);
	return loadDocumentFromOOStream(is, properties);
    }

    public static XComponent loadDocumentFromInputStream(InputStream is, PropertyValue[] properties) throws Exception
    {
 	// Buffers the whole stream in memory in 4096-byte chunks and closes the caller's stream before
 	// loading.
 	int k = 0;     
 	ByteArrayOutputStream o = new ByteArrayOutputStream();     
 	byte[] b = new byte[4096];
	while ((k = is.read(b)) >= 0) o.write(b, 0, k);     
 	is.close();     
	
  	OOInputStream ois = new OOInputStream(o.toByteArray());

	return loadDocumentFromOOStream(ois, properties);
    }
    //////////////////////////////////
    private static void contextMenuInterceptor(XContextMenuInterceptor aContextMenuInterceptor, boolean release)
	throws Exception
    {
	// Targets whatever frame the desktop reports as current, not a particular document. If the
	// frame, controller or interception interface is missing, the call does nothing.
	XFrame xFrame = OOService.getDefaultService().xDesktop.getCurrentFrame();
	if (xFrame != null)
	{
	    XController xController = xFrame.getController();
	    if (xController != null)
	    {
		XContextMenuInterception xContextMenuInterception =
		    UnoRuntime.queryInterface(
									 XContextMenuInterception.class, 
									 xController);
		
		if (xContextMenuInterception != null)
		{
		    if (release)
			xContextMenuInterception.releaseContextMenuInterceptor(aContextMenuInterceptor);
		    else
			xContextMenuInterception.registerContextMenuInterceptor(aContextMenuInterceptor);
		}
	    }
	}
    }
    //////////////////////
    public static void registerContextMenuInterceptor(XContextMenuInterceptor aContextMenuInterceptor)
	throws Exception
    {
	contextMenuInterceptor(aContextMenuInterceptor, false);
    }
    ///////
    public static void releaseContextMenuInterceptor(XContextMenuInterceptor aContextMenuInterceptor)
	throws Exception
    {
	contextMenuInterceptor(aContextMenuInterceptor, true);
    }
    //////////////////
    //dispatch only after oo window is active eg component is loaded
    private static void dispatchInterceptor(XComponent c, XDispatchProviderInterceptor interceptor, boolean release)
	throws Exception
    {
	// The frame comes from the document's own controller, and the desktop's current frame is used
	// only when that controller reports no frame.
	XFrame xFrame =	OOService.getModel(c).getCurrentController().getFrame();
	if (xFrame == null)
	    xFrame = OOService.getDefaultService().xDesktop.getCurrentFrame();

	if (xFrame != null)
	{
	    XDispatchProviderInterception i =
		UnoRuntime.queryInterface(
		    XDispatchProviderInterception.class, 
		    xFrame);
	    
	    if (i != null)
	    {
		if (release)
		    i.releaseDispatchProviderInterceptor(interceptor);
		else
		    i.registerDispatchProviderInterceptor(interceptor);
	    }
	} 
    }

    public static void registerDispatchInterceptor(XComponent c, XDispatchProviderInterceptor interceptor)
	throws Exception
    {
	dispatchInterceptor(c, interceptor, false);
    }

     public static void releaseDispatchInterceptor(XComponent c, XDispatchProviderInterceptor interceptor)
	throws Exception
    {
	dispatchInterceptor(c, interceptor, true);
    }
    ////////////
    //registered beyond components
    private static void componentEventListener(XEventListener listener, boolean release)
	throws Exception
    {
	// The broadcaster is created in the office context, so a listener added here hears events from
	// every document in that office.
	XComponentContext c = OOService.getDefaultService().getComponentContext();

	Object GEBC = c.getServiceManager().createInstanceWithContext(
		 "com.sun.star.frame.GlobalEventBroadcaster", c);

	XEventBroadcaster b =
	    UnoRuntime.queryInterface(XEventBroadcaster.class, GEBC);

	if (b != null) 
	{
	    if (release)
		b.removeEventListener(listener);
	    else
		b.addEventListener(listener);
	}
    }

    //////
    public static void registerComponentEventListener(XEventListener listener) throws Exception
    {
	componentEventListener(listener, false);
	// The flag lives on the shared service. releaseComponentEventListener clears it, and so does
	// disposing() when the bridge goes away.
	OOService.getDefaultService().componentListenerRegistered = true;
    }

    public static boolean isComponentEventListener() throws Exception
    {
	// This reflects only calls made through these methods, and is reset when the bridge is
	// disposed.
	return OOService.getDefaultService().componentListenerRegistered;
    }

    public static void releaseComponentEventListener(XEventListener listener) throws Exception
    {
	componentEventListener(listener, true);
	// The flag is cleared after removal even if the office exposed no broadcaster.
	OOService.getDefaultService().componentListenerRegistered = false;
    }
}
