/*
 * Stand-in for com.sun.star.lib.loader.InstallationFinder of LibreOffice's SDK, which is not
 * public there. It only finds the office's program folder for OOService, which starts soffice
 * from it.
 */
package com.sun.star.lib.loader;

import java.io.File;
import java.io.IOException;

public class InstallationFinder
{
    /**
     * The office's program folder: the com.sun.star.lib.loader.unopath property or UNO_PATH when
     * set, else the folder of soffice found on PATH, links resolved. Null when none is found.
     */
    public static String getPath()
    {
	String path = System.getProperty("com.sun.star.lib.loader.unopath");
	if (path == null)
	    path = System.getenv("UNO_PATH");
	if (path != null)
	    return path;

	String dirs = System.getenv("PATH");
	if (dirs == null)
	    return null;
	for (String dir : dirs.split(File.pathSeparator))
	{
	    File soffice = new File(dir, "soffice");
	    if (soffice.isFile())
	    {
		try
		{
		    return soffice.getCanonicalFile().getParent();
		}
		catch (IOException e)
		{
		    return soffice.getAbsoluteFile().getParent();
		}
	    }
	}
	return null;
    }
}
