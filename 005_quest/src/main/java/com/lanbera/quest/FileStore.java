package com.lanbera.quest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * A folder of index files: the Lucene index and the files of the search core (settings.jqf,
 * rtdata.jqf). I/O failures are thrown as RuntimeException.
 */
public class FileStore
{
	protected final Directory directory;
	private final String description;

	protected FileStore(Directory directory, String description)
	{
		this.directory = directory;
		this.description = description;
	}

	/**
	 * A FileStore over a folder on disk.
	 */
	public static FileStore open(File path)
	{
		try
		{
			return new FileStore(FSDirectory.open(path), path.getPath());
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** The Lucene directory holding the files. */
	public Directory getDirectory()
	{
		return directory;
	}

	public boolean fileExists(String name)
	{
		try
		{
			return directory.fileExists(name);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public long fileLength(String name)
	{
		try
		{
			return directory.fileLength(name);
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the whole file.
	 */
	public InputBuffer openInput(String name) throws FileNotFoundException
	{
		if(!fileExists(name))
			throw new FileNotFoundException(name + " in " + this);
		try
		{
			IndexInput in = directory.openInput(name);
			try
			{
				byte[] data = new byte[(int)in.length()];
				in.readBytes(data, 0, data.length);
				return new InputBuffer(name, data);
			}
			finally
			{
				in.close();
			}
		}
		catch(FileNotFoundException e)
		{
			throw e;
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new file, written when the buffer is closed.
	 */
	public StoreOutputBuffer createOutput(String name)
	{
		return new StoreOutputBuffer(this, name);
	}

	void storeFile(String name, byte[] data)
	{
		try
		{
			IndexOutput out = directory.createOutput(name);
			try
			{
				out.writeBytes(data, data.length);
			}
			finally
			{
				out.close();
			}
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public FileLock makeLock(String name)
	{
		return new FileLock(directory.makeLock(name));
	}

	public String toString()
	{
		return description;
	}
}
