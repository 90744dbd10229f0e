package com.lanbera.quest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest fed with strings and shorts, the way 003's Md5Digest takes them (each character as
 * a big-endian 16-bit value). Built on the JDK's MD5.
 */
public class DigestBuilder
{
	protected MessageDigest md ;
	protected byte[] digest = null ;

	public DigestBuilder ()
	{
		try
		{
			md = MessageDigest.getInstance ("MD5") ;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException (e.getMessage ()) ;
		}
	}

	public void addString (String s)
	{
		for (int i = 0; i < s.length (); i++)
		{
			addShort ((short) s.charAt (i)) ;
		}
	}

	public void addShort (short x)
	{
		md.update ((byte) ((x >>> 8) & 0xff)) ;
		md.update ((byte) (x & 0xff)) ;
	}

	public void complete ()
	{
		digest = md.digest () ;
	}

	/**
	 * Null until complete has been called.
	 */
	public byte[] getDigest ()
	{
		return digest ;
	}
}
