package com.lanbera.quest.agent;

import java.applet.Applet;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * Example: hosts one of the browser applets (SearchApplet, LiveConnectApplet,
 * BrowserDetectApplet), given by class name, through QAStandaloneStub, the way
 * QuestAgentSearchApp hosts HitOpeningApplet. Parameters come from qagent8/standalone.prm
 * in the working directory. Without a browser there is no LiveConnect, so the applets
 * take their no-LiveConnect paths.
 */
public class StandaloneAppletHost
{
	public static void main( String[] args ) throws Exception
	{
		String className = "com.lanbera.quest.agent.SearchApplet";
		if (args.length > 0)
			className = args[0];

		QAStandaloneStub stub = new QAStandaloneStub( new File( "." ).getCanonicalFile() );

		Applet applet = (Applet) Class.forName( className ).newInstance();
		applet.setStub( stub );
		applet.init();
		applet.start();

		JFrame frame = new JFrame( className );
		frame.addWindowListener( new AppletWindowCloser( applet ) );
		frame.getContentPane().add( "Center", applet );
		frame.setSize( 640, 480 );
		frame.setVisible( true );
		frame.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
	}
}
