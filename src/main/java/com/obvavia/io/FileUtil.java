/*
 * Static file helpers for temp files, whole-file reads and writes, recursive deletion and byte
 * copying. Each temp-file method funnels into createTempFile(tempRootFolder, suffix), which falls
 * back to the app's TEMP special folder when no folder is given. The copy-as-temp helpers create
 * that file first and then fill it through copy(File, File). Both copy methods stream through a
 * buffer of COPY_BUFFER_SIZE bytes.
 */
package com.obvavia.io;

import android.os.Environment;

import com.obvavia.Application;
import com.obvavia.SpecialFolder;
import com.obvavia.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil
{
	/**
	 * Each copy call allocates its own buffer of this size, so concurrent copies do not share
	 * data.
	 */
	private final static int COPY_BUFFER_SIZE = 20000; 
	
	public static File createTempFile() throws IOException
	{
		return createTempFile(null, null);
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public static File createCopyAsTempFile(final String path, final String tempRootFolder, final String suffix) throws IOException
	{
		final File tempFile = createTempFile(tempRootFolder, suffix);
		copy(new File(path), tempFile);
		return tempFile;
	}
	
	public static File createCopyAsTempFile(final String path) throws IOException
	{
		return createCopyAsTempFile(path, null, null);
	}
	
	public static File createTempFile(final String suffix) throws IOException
	{
		return createTempFile(null, suffix);
	}
	
	public static File createTempFile(final String tempRootFolder, final String suffix) throws IOException
	{
		// A null suffix stays null, and File.createTempFile then uses ".tmp"; a non-null suffix
		// goes through StringUtil.ensureStartsWith with "." before use.
		final String actualSuffix = (suffix != null) ? StringUtil.ensureStartsWith(suffix, ".", true) : suffix;
		final String actualTempRootFolder = (tempRootFolder == null) ? Application.getSpecialFolder(SpecialFolder.TEMP) : tempRootFolder;
		// File.createTempFile creates an empty file on disk with a unique name beginning LRNG_,
		// and throws IOException if the folder is missing or cannot be written.
		return File.createTempFile("LRNG_", actualSuffix, new File(actualTempRootFolder));
	}
	
	@SuppressWarnings("UnusedDeclaration")
	public static boolean exists(String path)
	{
		return new File(path).exists();
	}
	
	public static File createTempFileInExternalStorage() throws IOException
	{
		return createTempFileInExternalStorage(null);
	}

	public static File createTempFileInExternalStorage(String suffix) throws IOException
	{
		return createTempFile(Environment.getExternalStorageDirectory().getAbsolutePath(), suffix);
	}

	public static File createCopyOfFileInExternalStorage(String srcFileName) throws IOException
	{
		// getExtension returns the text after the last dot without the dot, or an empty string
		// when there is none, and that text becomes the suffix.
		return createCopyOfFileInExternalStorage(srcFileName, PathUtil.getExtension(srcFileName));
	}

	public static File createCopyOfFileInExternalStorage(String srcFileName, String suffix) throws IOException
	{
		final File tempFile = createTempFileInExternalStorage(suffix);

		copy(new File(srcFileName), tempFile);

		return tempFile;
	}

	public static void writeAllBytes(File f, byte[] bytes) throws IOException
	{
		// Opening the stream truncates any existing file, and the finally block closes it even
		// when the write throws.
		final FileOutputStream fileOutputStream = new FileOutputStream(f);

		try
		{
			fileOutputStream.write(bytes);
		} finally
		{
			fileOutputStream.close();
		}
	}

	public static void writeAllText(File f, String strText) throws IOException
	{
		// FileWriter encodes the text with the platform default charset.
		final FileWriter fileWriter = new FileWriter(f);

		try
		{
			fileWriter.write(strText);
		} finally
		{
			fileWriter.close();
		}
	}
	
	public static String readAllText(String fileName) throws IOException
	{
		final StringBuilder sb = new StringBuilder();
		final char[] buffer = new char[5000];
		// FileReader decodes with the platform default charset; text is gathered in chunks of up
		// to 5000 chars until read returns -1.
		final FileReader fileReader = new FileReader(fileName);

		try
		{
			while (true)
			{
				int charsRead = fileReader.read(buffer, 0, buffer.length);

				if (charsRead == -1)
				{
					break;
				}

				if (charsRead <= 0)
				{
					continue;
				}

				sb.append(buffer, 0, charsRead);
			}
		} finally
		{
			fileReader.close();
		}

		return sb.toString();
	}
	
    @SuppressWarnings("UnusedDeclaration")
	public static void deleteFileIgnoreErrors(final File f)
    {
    	if(f != null)
    	{
    		// Directory contents are deleted first because File.delete fails on a non-empty
    		// directory; listFiles gives null when the directory cannot be read, and every delete
    		// result is discarded.
    		if(f.isDirectory())
    		{
    			final File[] contents = f.listFiles();
    			
    			if(contents != null)
    			{
    				for(int i = 0; i < contents.length; i++)
    				{
    					deleteFileIgnoreErrors(contents[i]);
    				}
    			}
    			
    			f.delete();
    		}
    		else
    		{
    			f.delete();
    		}
    	}
    }
    
    public static void copy(final File sourceFile, final File destinationFile) throws IOException
    {
    	// The nested try blocks close the input stream even when opening the destination fails;
    	// the destination is created or truncated.
    	final FileInputStream in = new FileInputStream(sourceFile);
    	
    	try
    	{
    		final FileOutputStream out = new FileOutputStream(destinationFile);
    		
    		try
    		{
				final byte[] buffer = new byte[COPY_BUFFER_SIZE];
				while(true)
				{
					int bytesRead = in.read(buffer);
			
					if(bytesRead < 0)
					{
						break;
					}
		
					if(bytesRead > 0)
					{
						out.write(buffer, 0, bytesRead);
					}
				}
    		}
    		finally
    		{
    			out.close();
    		}
    	}
    	finally
    	{
    		in.close();
    	}
    }

	public static boolean copy(final InputStream input, final File destinationFile)
	{
		// Unlike copy(File, File), this overload reports failure as false instead of throwing, and
		// it never closes input, which stays with the caller.
		if (destinationFile == null || input == null)
		{
			return false;
		}

		FileOutputStream output = null;

		try
		{
			output = new FileOutputStream(destinationFile);
			final byte[] buffer = new byte[COPY_BUFFER_SIZE];

			while (true)
			{
				final int bytesRead = input.read(buffer);
				if (bytesRead < 0)
				{
					break;
				}

				if (bytesRead > 0)
				{
					output.write(buffer, 0, bytesRead);
				}
			}

			output.flush();
			output.close();

			return true;
		} catch (Exception ex)
		{
			ex.printStackTrace();

			// On failure the partly written destination file is left in place.
			if (output != null)
			{
				try
				{
					output.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			return false;
		}
	}
}
