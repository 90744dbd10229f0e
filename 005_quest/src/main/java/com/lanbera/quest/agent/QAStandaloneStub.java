/*
 * Acts as both the applet stub and the applet context for running the applet outside a browser,
 * rooted at a base directory. Parameters come from qagent8/standalone.prm under that directory,
 * and the code base and document base are both the directory's URL. Streams are opened relative to
 * that URL, documents are handed to BrowserLauncher, and the other context features return null or
 * empty results or do nothing.
 */
package com.lanbera.quest.agent;

import com.lanbera.quest.BrowserLauncher;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implements an applet stub for Quest Agent, which takes parameters from standalone.prm file.
 */
public class QAStandaloneStub implements AppletContext, AppletStub
{
	private Logger log = Logger.getLogger( QAStandaloneStub.class );

	private File baseDirectory;
	private URL baseUrl;
	private Properties properties = new Properties();

	public QAStandaloneStub( File baseDirectory ) throws MalformedURLException 
	{
		this.baseDirectory = baseDirectory;
		this.baseUrl = baseDirectory.toURL();

		// A missing or unreadable file leaves the properties empty, so getParameter returns null
		// for every name; the input stream is closed in finally.
		File propsFile = new File( baseDirectory, "qagent8/standalone.prm" );
		if (propsFile.exists())
		{
			FileInputStream in = null;
			try 
			{
				in = new FileInputStream( propsFile );
				properties.load( in );
			} 
			catch (IOException e) 
			{
				log.error( "Error loading qagent8/standalone.prm", e );
			}
			finally
			{
				if (in != null)
				{
					try { in.close(); } catch (IOException e) {}
				}
			}
		}
		else
		{
			log.warn( "Not found file qagent8/standalone.prm" );
		}
	}

	public void appletResize(int width, int height) {}

	public AppletContext getAppletContext() 
	{
		return this;
	}

	public URL getCodeBase() 
	{
		return baseUrl;
	}

	public URL getDocumentBase() 
	{
		return baseUrl;
	}

	public String getParameter(String name) 
	{
		String sRet = properties.getProperty( name );
		log.debug( "Requested parameter: " + name + " = " + sRet );
		return sRet;
	}

	public boolean isActive() 
	{
		return true;
	}

	public Applet getApplet(String name) 
	{
		return null;
	}

	public Enumeration getApplets() 
	{
		return new EmptyEnumeration( this );
	}
    	
	public AudioClip getAudioClip(URL url) 
	{
		return null;
	}

	public Image getImage(URL url) 
	{
		return null;
	}

	/**
	 * The key is resolved against the base URL, so with base directory /app/ the key docs/a.html
	 * opens /app/docs/a.html; on any failure the error is logged and null is returned.
	 */
	public InputStream getStream(String key) 
	{
		InputStream sRet = null;
		try 
		{
			log.debug( "Requested stream: " + key );
			URL url = new URL( baseUrl, key );
			log.debug( "Created URL: " + url );
			sRet = url.openStream();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			log.error( "Error opening stream: " + key, e );
		}
		return sRet;
	}

	public Iterator getStreamKeys() 
	{
		return Collections.EMPTY_SET.iterator();
	}

	public void setStream(String key, InputStream stream) 
	{
		
	}

	/**
	 * The target frame is ignored, and every document opens through BrowserLauncher.
	 */
	public void showDocument(URL url, String target) 
	{
		log.debug( "Show document " + url );
		BrowserLauncher.openUrl( url.toString() );
	}

	public void showDocument(URL url) 
	{
		showDocument( url, "_blank" );
	}

	public void showStatus(String status) 
	{
		System.out.println( status );
	}
}
