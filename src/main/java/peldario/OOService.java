/*
 * Connects this JVM to an office process over a UNO URL, and otherwise starts that process and
 * retries, then builds a bridge and fetches the remote service manager, default context and
 * Desktop. These are cached in instance fields. disposing() clears them when the bridge goes away,
 * so the next getter connects again. The static connectUrl and listenUrl must be set before an
 * instance is built, because the constructor copies connectUrl. The static helpers load hidden
 * documents from a URL or from in-memory bytes, and store documents to streams, byte arrays or
 * providers through the "private:stream" URL.
 */
package peldario;

import com.sun.star.beans.PropertyState;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.document.EventObject;
import com.sun.star.document.XDocumentProperties;
import com.sun.star.document.XDocumentPropertiesSupplier;
import com.sun.star.document.XEventListener;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lib.loader.InstallationFinder;
import com.sun.star.lib.uno.adapter.OutputStreamToXOutputStreamAdapter;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;
import com.sun.star.util.XModifiable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import peldario.processing.Writer;
import peldario.provisioning.Provider;
import peldario.provisioning.impl.DocumentUrlProvider;
import peldario.util.OOInputStream;

public class OOService implements XEventListener
{
    /**
     * One-element load-argument array shared by every hidden load. addProperty replaces an entry
     * in place when a name matches, so adding a "Hidden" property to this array would change it
     * for all later callers.
     */
    public static PropertyValue[] HIDDEN = new PropertyValue[1];//don't show OO

    static
    {
	setTcp();

	HIDDEN[0] = new PropertyValue();
	HIDDEN[0].Name = "Hidden";
	HIDDEN[0].Value = new java.lang.Boolean(true);
    }

    /**
     * Copies the platform's native libraries from the URE/bin folder beside the office program
     * folder. Windows gets two of them and other systems one. The results of the copies are not
     * checked.
     */
    private void prepareNative(String home, boolean isWindows)
	{
	    if (isWindows)
	    {
		prepareNativeLib(home + "/../URE/bin/", "uwinapi.dll");
		prepareNativeLib(home + "/../URE/bin/", "sal3.dll");
	    }
	    else
	    {
		prepareNativeLib(home + "/../URE/bin/", "libsal3.so");
	    }
	}

    /**
     * Copies home+name to a file of the same name relative to the current working directory,
     * marked for deletion at JVM exit, in 2048-byte chunks until read returns -1. Any exception,
     * including a missing source file, prints a message and returns false.
     */
    private boolean prepareNativeLib(String home, String name)
	{
	    try 
	    {
		FileInputStream is = new FileInputStream(home + name);
		if (is == null) return false;

		BufferedInputStream istream = new BufferedInputStream(is);
		File libfile = new File(name);
		libfile.createNewFile();
		libfile.deleteOnExit();
		BufferedOutputStream ostream = new BufferedOutputStream(new FileOutputStream(libfile));

		int bsize = 2048;
		int n = 0;
		byte[] buffer = new byte[bsize];
		while ((n = istream.read(buffer, 0, bsize)) != -1)
		{
		    ostream.write(buffer, 0, n);
		}
		istream.close();
		ostream.close();
		System.out.println(name + " loaded.");
	    } 
	    catch (Exception e) 
	    {
		System.err.println("Can't load " + name + "!" + e);
		return false;
	    }

	    return true;
	}

    /**
     * Demo run: a global listener reacts to OnNew and OnLoad by adding a dispatch interceptor to
     * that document's frame. A new Writer document is then created, its frame titled, and its
     * XHTML export printed.
     */
    public static void main(String args[]) throws Exception
    {
	Tests.TWriter t = new Tests.TWriter();

	Tests.TSourceContext t1 = new Tests.TSourceContext();

	DocumentUrlProvider p = new DocumentUrlProvider("http://localhost/za_plan.doc",
							"c:/inetpub/wwwroot/za_plan1.doc");

	// Registered before the document is created, so the listener is already in place when that
	// document's events are broadcast.
	OOVisual.registerComponentEventListener(

	    new XEventListener() 
		{
		    public void notifyEvent(EventObject e)
		    {
			System.out.println(e.EventName);

			if ("OnNew".equals(e.EventName) || "OnLoad".equals(e.EventName))
			    try
			    {
				XComponent c =
				    UnoRuntime.queryInterface(
							      XComponent.class, 
							      e.Source);

				OOVisual.registerDispatchInterceptor(c, new Tests.MenuInterceptor(null));

			    }
			    catch (Exception ex)
			    {
				Logger.getLogger(OOService.class.getName()).
				    log(Level.SEVERE, null, ex);
			    }
		    }

		    public void disposing(com.sun.star.lang.EventObject e) 
		    {
			System.out.println(e);
		    }
		}
								);

	XComponent o = OOVisual.createNewDocument("private:factory/swriter", null);
	byte[] bt;

	XDocumentProperties docProps = getDocumentProperties(o);
	getProperties(getFrame(o)).setPropertyValue("Title", "New OOService Document");

	bt = getXhtmlContent(o);
	System.out.println(new String(bt));
    }
    //////////////////////
    public static OOService getDefaultService() throws Exception
    {
	// The first call builds the shared service and connects at once through getComponentContext,
	// possibly launching the office. Later calls return the same instance, and reconnection after
	// a disposed bridge happens lazily in the getters.
	if (service == null)
	{
	    service = new OOService();
	    service.getComponentContext();//init
	}
	return service;
    }
    //////////////////////
    public static void setNamedPipe(String name)
    {
	// Produces "uno:<connection>;<protocol>;<object>", the shape that parseUnoUrl splits. For
	// example, name "OOService" gives "uno:pipe,name=OOService;urp;StarOffice.ServiceManager".
	// Only instances built afterwards see the change.
	connectUrl = "uno:pipe,name=" + name + ";urp;StarOffice.ServiceManager";
	// The soffice options, each after a space. The -accept value repeats the connect part of
	// connectUrl without the "uno:" prefix.
	listenUrl = " -invisible -accept=pipe,name=" + name + ";urp;StarOffice.ServiceManager";
    }

    public static void setNamedPipe()
    {
	setNamedPipe("OOService");
    }

    public static void setTcp(String host, int port)
    {
	connectUrl = "uno:socket,host=" + host +
	    ",port=" + port + ";urp;StarOffice.ServiceManager";
	listenUrl = " -invisible -accept=socket,host=" + host + ",port=" + port + 
	    ";urp;StarOffice.ServiceManager";
    }

    public static void setTcp()
    {
	setTcp("127.0.0.1", 2083);
    }

    /**
     * Static and shared by all instances. getComponentLoader reads listenUrl at launch time, but
     * each instance keeps its own copy of connectUrl.
     */
    static String connectUrl;
    static String listenUrl;

    public OOService() throws Exception
    {
	_url = connectUrl;
    }

    private String _url;
    /**
     * Local bootstrap context, used only to create the Connector and BridgeFactory services.
     * Everything office-side goes through xOfficeComponentContext instead.
     */
    private XComponentContext _ctx = Bootstrap.createInitialComponentContext(null);
    private XComponentLoader _officeComponentLoader;

    /**
     * These three fields and xDesktop are filled together by getComponentLoader and cleared
     * together by disposing().
     */
    private XComponentContext xOfficeComponentContext;
    XMultiComponentFactory xOfficeMultiComponentFactory;

    XDesktop xDesktop;

    /**
     * Set and cleared by OOVisual's listener registration methods, and also cleared by
     * disposing().
     */
    boolean componentListenerRegistered;

    public XComponentContext getComponentContext() throws com.sun.star.uno.Exception, IOException, InterruptedException
    {
	// A null context means no live connection, so the full connect sequence runs first.
	if (xOfficeComponentContext == null)
	{
	    getComponentLoader();//initialize ctx
	}

	return xOfficeComponentContext;
    }

    public XComponent getCurrentComponent() throws com.sun.star.uno.Exception, IOException, InterruptedException
    {
	if (xOfficeComponentContext == null)
	{
	    getComponentLoader();//initialize ctx
	}

	// xDesktop is only set by getComponentLoader, which is why the same null check precedes this.
	return xDesktop.getCurrentComponent();
    }

    public XMultiComponentFactory getComponentFactory() throws com.sun.star.uno.Exception, IOException, InterruptedException
    {
	if (xOfficeMultiComponentFactory == null)
	{
	    getComponentLoader();
	}

	return xOfficeMultiComponentFactory;
    }

    /**
     * On the first call, or after disposing(), connects, bridges, and fetches the remote factory,
     * context and Desktop, then caches the Desktop as loader. Otherwise it returns the cached
     * loader.
     */
    public XComponentLoader getComponentLoader() throws com.sun.star.uno.Exception, IOException, InterruptedException
    {
	XComponentLoader officeComponentLoader = _officeComponentLoader;

	String osName = System.getProperty("os.name");
	boolean isWindows = osName.startsWith("Windows");

	if (officeComponentLoader == null)
	{
	    Object x = _ctx.getServiceManager().createInstanceWithContext("com.sun.star.connection.Connector", _ctx);
	    XConnector xConnector =
		UnoRuntime.queryInterface(XConnector.class, x);
	    
	    // A null result means connectUrl lacks the "uno:" prefix or the two semicolons.
	    String[] urlParts = parseUnoUrl(_url);
	    if (null == urlParts)
	    {
		throw new com.sun.star.uno.Exception("Couldn't parse uno-url " + _url);
	    }
	    
	    XConnection connection = null;
	    
	    String _ooHome = null;
	    try
	    {
		// Any failure here, not only a refused connection, leads to launching the office below.
		connection = xConnector.connect(urlParts[0]);
	    }
	    catch (Throwable coe)
	    {	
		//attempt to start OO server
		String _oo = InstallationFinder.getPath();

		// Points the UNO loader at the office program folder that InstallationFinder located.
		System.setProperty("com.sun.star.lib.loader.unopath", _oo);
		System.out.println("starting OO at " + _oo);
		
		_ooHome = _oo;

		_oo += "/soffice";
		if (isWindows) _oo += ".exe";//windows

		// The executable is one argument, even with spaces in its path, and listenUrl's options
		// follow it.
		String[] options = listenUrl.trim().split(" ");
		String[] command = new String[options.length + 1];
		command[0] = _oo;
		System.arraycopy(options, 0, command, 1, options.length);

		prepareNative(_ooHome, isWindows);//prepare DLL-s

		Runtime.getRuntime().exec(command);

		// The office needs time to open its listener. The code tries again immediately, then after
		// 1, 2 and 3 seconds, which makes four tries over about 6 seconds. The last failure
		// propagates to the caller.
		try
		{
		    connection = xConnector.connect(urlParts[0]);//retry
		}
		catch (Exception coe1)
		{
		    try
		    {
			Thread.sleep(1000);
			connection = xConnector.connect(urlParts[0]);
		    }
		    catch (Exception coe2)
		    {
			try
			{
			    Thread.sleep(2000);
			    connection = xConnector.connect(urlParts[0]);
			}
			catch (Exception coe3)
			{
			    //last attempt after a further wait
			    Thread.sleep(3000);
			    connection = xConnector.connect(urlParts[0]);
			}
		    }
		}
	    }
	    
	    // get a bridge factory to create the bridge
	    x = _ctx.getServiceManager().createInstanceWithContext("com.sun.star.bridge.BridgeFactory", _ctx);
	    XBridgeFactory xBridgeFactory =
		UnoRuntime.queryInterface(XBridgeFactory.class, x);
	    
	    // create a nameless bridge with no instance provider
	    XBridge bridge = xBridgeFactory.createBridge("", urlParts[1], connection, null);
	    
	    XComponent xComponent =
		UnoRuntime.queryInterface(XComponent.class, bridge);
	    
	    // This makes disposing() run when the bridge closes, which resets the cache so the next
	    // call reconnects.
	    xComponent.addEventListener(this);
	    
	    // query for the simplified context object / the multi component
	    // factory.
	    x = bridge.getInstance(urlParts[2]);
	    if (null == x)
	    {
		throw new com.sun.star.uno.Exception(
		    "Server didn't provide an instance for" +
		    urlParts[2], null);
	    }

	    xOfficeMultiComponentFactory = 
		UnoRuntime.queryInterface(XMultiComponentFactory.class, x);	    
	    // Query for the interface XPropertySet ...
	    XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, xOfficeMultiComponentFactory);

	    // Get the default context from the office server.
	    Object oDefaultContext =
		xPropertySet.getPropertyValue("DefaultContext");
	    
	    // Query for the interface XComponentContext...
	    xOfficeComponentContext =
		UnoRuntime.queryInterface(
							      XComponentContext.class, oDefaultContext);
	    
	    // now create the desktop service
	    // NOTE: use the office component context here!
	    Object oDesktop =
		xOfficeMultiComponentFactory.createInstanceWithContext(
								       "com.sun.star.frame.Desktop", xOfficeComponentContext);
	    
	    // the XComponentLoader is what we want to return
	    xDesktop = UnoRuntime.queryInterface(XDesktop.class, oDesktop);
	    officeComponentLoader =
		UnoRuntime.queryInterface(XComponentLoader.class, oDesktop);
	    if (officeComponentLoader == null)
	    {
		throw new com.sun.star.uno.Exception(
		    "Couldn't instantiate com.sun.star.frame.Desktop", null);
	    }

	    // Cached only after every step succeeded, so a failure anywhere above leaves it null and
	    // the next call starts over.
	    _officeComponentLoader = officeComponentLoader;
	}
	
	return officeComponentLoader;
    }
    ////////
    public XComponent loadHiddenDocumentFromURL(String stringUrl) throws Exception
    {
	XComponentLoader loader = getComponentLoader();
	// "_blank" opens a new frame, and the HIDDEN argument keeps that frame from being shown.
	return loader.loadComponentFromURL(stringUrl, "_blank", 0, HIDDEN);
    }

    public XComponent loadHiddenDocumentFromOOStream(OOInputStream is) throws Exception
    {
	XComponentLoader loader = getComponentLoader();

	PropertyValue p = new PropertyValue();
	p.Name = "InputStream";
	p.Value = is;
	// HIDDEN has no "InputStream" entry, so addProperty returns a new two-element array and the
	// shared HIDDEN stays unchanged.
	return loader.loadComponentFromURL("private:stream", "_blank", 0,
					   addProperty(HIDDEN, p));
    }

    public XComponent loadHiddenDocumentFromByteArray(byte[] b) throws Exception
    {
	OOInputStream is = new OOInputStream(b);
	return loadHiddenDocumentFromOOStream(is);
    }

    public XComponent loadHiddenDocumentFromProvider(Provider provider)
	throws Exception
    {
	OOInputStream is = new OOInputStream(provider.readDocument());
	return loadHiddenDocumentFromOOStream(is);
    }

    public XComponent loadHiddenDocumentFromInputStream(InputStream is) throws Exception
    {
 	// Reads the whole stream into memory in 4096-byte chunks and closes the caller's stream before
 	// loading.
 	int k = 0;     
 	ByteArrayOutputStream o = new ByteArrayOutputStream();     
 	byte[] b = new byte[4096];
	while ((k = is.read(b)) >= 0) o.write(b, 0, k);     
 	is.close();     
	
  	OOInputStream ois = new OOInputStream(o.toByteArray());

	return loadHiddenDocumentFromOOStream(ois);
    }

    ///////
    public static OutputStream storeToStream(XComponent document, OutputStream aOutStream,
					      PropertyValue[] aArguments)
	throws Exception
    {
	// Exports by storing to "private:stream" with an "OutputStream" argument that wraps the Java
	// stream. The document must support XStorable.
	XStorable storable = UnoRuntime.queryInterface(XStorable.class, document);
	
	OutputStreamToXOutputStreamAdapter aStream =
	    new OutputStreamToXOutputStreamAdapter(aOutStream);

	// If aArguments already holds an "OutputStream" entry, addProperty overwrites it inside the
	// caller's array. Otherwise the caller's array is left as it was and a longer copy is used.
	PropertyValue[] aExtendedArguments = addProperty(aArguments, 
            new PropertyValue("OutputStream", -1, aStream, PropertyState.DIRECT_VALUE) );

	storable.storeToURL("private:stream", aExtendedArguments );
	
	// When storeToBytes passes a ByteArrayOutputStream, it still reads that buffer after this,
	// because its contents stay available once it is closed.
	aStream.closeOutput();

	return aOutStream;
    }
    //////
    public static void storeToProvider(XComponent document, 
				       Provider provider,
				       PropertyValue[] aArguments)
	throws Exception
    {
	provider.writeDocument(storeToBytes(document, aArguments));
    }
    /////
    public static byte[] getTextContent(XComponent document) throws Exception 
    {
	return storeToBytes(document, Writer.AS_TEXT);
    }
    ///
    public static byte[] getContent(XComponent document, PropertyValue[] formatOptions)
	throws Exception
    {
	return storeToBytes(document, formatOptions);
    }
    ///
    public static byte[] getHtmlContent(XComponent document) throws Exception 
    {
	return storeToBytes(document, Writer.AS_HTML);
    }
    ///
    public static byte[] getXhtmlContent(XComponent document) throws Exception 
    {
	return storeToBytes(document, Writer.AS_XHTML);
    }
    ////////////
    public static byte[] storeToBytes(XComponent document, PropertyValue[] aArguments)
	throws Exception
    {
	ByteArrayOutputStream b = new ByteArrayOutputStream();

	storeToStream(document, b, aArguments);

	// The result holds the bytes written by the export whose format and filter aArguments select.
	return b.toByteArray();
    }

    protected static String[] parseUnoUrl(String url)
    {
        String aRet[] = new String[3];
        if( ! url.startsWith("uno:") )
            return null;
        
        int semicolon = url.indexOf(';');
        if( semicolon == -1 )
            return null;
        
        aRet[0] = url.substring(4, semicolon);
        
        int nextSemicolon = url.indexOf( ';', semicolon+1 );
        if( nextSemicolon == -1 )
            return null;
        
        aRet[1] = url.substring( semicolon + 1 , nextSemicolon );
        aRet[2] = url.substring( nextSemicolon + 1 );
        return aRet;
    }
    //////////
    public static PropertyValue[] addProperty(PropertyValue[] aArguments, PropertyValue aArgument)
    {
	// When an entry of the same name exists, it is replaced inside the given array and that same
	// array is returned. Otherwise a new array one longer is returned with the new value last, and
	// a null input yields a one-element array.
	int nNumArgs = 0;
        
	if( aArguments != null )
        {
	    nNumArgs = aArguments.length;
        }

	if (aArguments != null)
	{ //rewrite if exists
	    for( int n = 0; n < nNumArgs; n++ )
	    {
		if (aArguments[n].Name.equals(aArgument.Name))
		{
		    aArguments[n] = aArgument;
		    return aArguments;
		}
	    }
	}

        PropertyValue[] aExtendedArguments = new PropertyValue[nNumArgs+1];
        
        for( int n = 0; n < nNumArgs; n++ ) 
	    aExtendedArguments[n] = aArguments[n];
        
	aExtendedArguments[nNumArgs] = aArgument;
        
	return aExtendedArguments;
    }
    ///////////////
    public static PropertyValue[] addProperty(PropertyValue[] aArguments, String name, Object value)
    {
	PropertyValue p = new PropertyValue();
	p.Name = name;
	p.Value = value;
	return addProperty(aArguments, p);
    }
    ////////
    public static void closeDocument(Object xStorable) throws Exception
    {
	// Prefers XCloseable.close(false), where false means ownership is not handed to a vetoing
	// listener. Objects without XCloseable are disposed, and objects with neither interface are
	// left alone.
	XCloseable xCloseable = 
	    UnoRuntime.queryInterface(XCloseable.class, xStorable);

	if (xCloseable != null)
	    xCloseable.close(false);
	else
	{
	    XComponent xComp =
		UnoRuntime.queryInterface(XComponent.class, xStorable);

	    if (xComp != null)
		xComp.dispose();
	}
    }
    //////////
    public static XTextDocument getTextDocument(XComponent c)
    {
	return UnoRuntime.queryInterface(XTextDocument.class, c);
    }
    ///////////
    public static XSpreadsheetDocument getXSpreadsheetDocument(XComponent c)
    {
	return UnoRuntime.queryInterface(XSpreadsheetDocument.class, c);
    }

    public static XDocumentProperties getDocumentProperties(XComponent c) throws Exception
    {
	XDocumentPropertiesSupplier xDocInfoSuppl =
	    UnoRuntime.queryInterface(XDocumentPropertiesSupplier.class, c);

	return xDocInfoSuppl.getDocumentProperties();
    }

    public static void setObjectProperty(Object object, String name, Object value) throws Exception
    {
	// Objects without XPropertySet are skipped silently instead of raising an error.
	XPropertySet p =
	    UnoRuntime.queryInterface(XPropertySet.class, object);
	
	if (p != null)
	    p.setPropertyValue(name, value);
    }

    public static XModel getModel(XComponent component)
    {
        return UnoRuntime.queryInterface(XModel.class,
                                         component);
    }

    /**
     * Needs a document that has a current controller, that is, one loaded into a frame.
     */
    public static XFrame getFrame(XComponent component)
    {
	XModel xModel = getModel(component);
	XController controller = xModel.getCurrentController();
	return controller.getFrame();
    }

    public static XPropertySet getProperties(Object o)
    {
	return UnoRuntime.queryInterface(XPropertySet.class, o);
    }

    public static void setModified(XComponent component, boolean b)
    {
	// A veto of the modified-flag change is ignored, so callers never see PropertyVetoException.
	try
	    {
		XModifiable xModified =
		    UnoRuntime.queryInterface(XModifiable.class, getModel(component));

		xModified.setModified(b);
	    }
	catch (PropertyVetoException ex)
	    {
	    }
    }
    //
    public void notifyEvent(EventObject e)
    {
    }

    public void disposing(com.sun.star.lang.EventObject e) 
    {
	// Clearing the cache makes every getter take the full connect path again. The listener flag is
	// cleared too, because its registration was made over the old bridge.
	_officeComponentLoader = null;
	xOfficeComponentContext = null;
	xOfficeMultiComponentFactory = null;
	xDesktop = null;
	componentListenerRegistered = false;
    }

    /**
     * The shared instance behind getDefaultService, which OOVisual reads from.
     */
    private static OOService service;
}
