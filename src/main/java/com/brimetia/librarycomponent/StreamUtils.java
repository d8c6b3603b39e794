package com.brimetia.librarycomponent;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class provides utility methods for streaming and extracting
 * the content of compressed files.
 *
 */
class StreamUtils
{

	/**
	 * Uses another class's simple name, so these log lines appear under that tag.
	 */
	private static final String tag = DatabaseHelper.class
			.getSimpleName();

	/**
	 * Splits a string using a specified separator, ignoring separators
	 * that appear between double quotes.
	 *
	 * @param str
	 *            the string to split.
	 * @param separator
	 *            the separator to use.
	 * @return the list of extracted strings.
	 */
	public static List<String> split(String str, char separator)
	{
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		// A null str throws here.
		char chars[] = str.toCharArray();
		boolean dontSplit = false;
		for (int i = 0; i < str.length(); i++)
		{
			// Quote characters toggle quoted mode and stay in the token. Example: a,"b,c",,d gives
			// [a, "b,c", d]. The empty field between the two commas is dropped.
			if (chars[i] == '"')
			{
				dontSplit = !dontSplit;
			}
			if (chars[i] == separator && !dontSplit)
			{
				if (token.length() > 0)
				{
					tokens.add(token.toString().trim());
					token = new StringBuilder();
				}
			}
			else
			{
				token.append(chars[i]);
			}
		}
		if (token.length() > 0)
		{
			// The length check comes before trim, so a token of only spaces is added as an empty
			// string.
			tokens.add(token.toString().trim());
		}
		return tokens;
	}

	/**
	 * Opens the first entry of a ZIP archive for reading.
	 *
	 * @param in
	 *            the zip archive.
	 * @return the ZipInputStream ready to read data from the first entry of
	 *         the ZIP archive, or null if the archive has no entries.
	 * @throws IOException
	 *            if the archive cannot be read.
	 */
	public static ZipInputStream openFirstZipEntry(InputStream in)
			throws IOException
	{
		ZipInputStream zipin = new ZipInputStream(in);
		// Only the first entry is opened. The returned stream is positioned at its data, and the
		// caller must close it.
		ZipEntry entry = zipin.getNextEntry();
		if (entry != null)
		{
			Log.w(tag, "extracting file: '" + entry.getName() + "'...");
			return zipin;
		}
		return null;
	}

	/**
	 * Copies the contents of one stream onto another, then closes both.
	 *
	 * @param in
	 *            the input stream.
	 * @param out
	 *            the output stream.
	 * @throws IOException
	 *            if reading or writing fails.
	 */
	public static void copyStream(InputStream in, OutputStream out)
			throws IOException
	{
		byte[] buffer = new byte[1024];
		int len;
		try
		{
			// The loop ends when read returns -1 at end of stream, or 0.
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
			out.flush();
		}
		finally
		{
			out.close();
			in.close();
		}
	}

	/**
	 * Reads the contents of a stream into a string.
	 *
	 * @param in
	 *            the input stream to read.
	 * @return the string containing the stream text, empty for an empty stream.
	 */
	public static String readToString(InputStream in)
	{
		@SuppressWarnings("resource")
		Scanner s = new Scanner(in).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}
}
