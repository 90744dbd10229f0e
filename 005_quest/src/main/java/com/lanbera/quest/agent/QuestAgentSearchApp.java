/*
 * Runs the applet as a desktop program. It builds a stub over the canonical working directory,
 * attaches it to a HitOpeningApplet and calls init and start. It then places the applet in a frame
 * sized from appFrame.width and appFrame.height and centers the frame on the screen.
 */
package com.lanbera.quest.agent;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/** 
 * Standalone Quest Agent app.
 * Loads parameters from standalone.prm in the qagent8 subdirectory of the working directory
 * and hosts QuestAgent applet.
 */
public class QuestAgentSearchApp 
{
	private static Logger log = Logger.getLogger( QuestAgentSearchApp.class );
	private static QAStandaloneStub stub;
	
	public static void main( String[] args ) throws IOException 
	{
		File dir = new File( "." ).getCanonicalFile();

		stub = new QAStandaloneStub( dir );

		Applet applet = new HitOpeningApplet();
		// The stub must be set before init, since the applet reads its code base and parameters
		// through it.
		applet.setStub( stub );

		log.debug( "Applet codebase: " + applet.getCodeBase() );
		applet.init();
		applet.start();

		JFrame frame = new JFrame( "LanbeRa QuestAgent" );
		frame.addWindowListener( new AppletWindowCloser( applet ) );
		frame.getContentPane().add( "Center", applet );
		
		int width = 400;
		try
		{
			// A missing or non-numeric parameter makes parseInt throw NumberFormatException, so
			// the default of 400 stays; the same applies to the height default of 500.
			width = Integer.parseInt( stub.getParameter( "appFrame.width" ) );
		}
		catch (NumberFormatException e)
		{
			log.debug( e.getMessage() );
		}
		
		int height = 500;
		try
		{
			height = Integer.parseInt( stub.getParameter( "appFrame.height" ) );
		}
		catch (NumberFormatException e)
		{
			log.debug( e.getMessage() );
		}

		frame.setSize( width, height );
		
		// Center the frame on the screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		
		// For example, a 1920x1080 screen and a 400x500 frame give the location (760, 290).
		frame.setLocation (
			(screenSize.width - frameSize.width) / 2, 
			(screenSize.height - frameSize.height) / 2);
		
		frame.setVisible( true );
		frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
	}
}
