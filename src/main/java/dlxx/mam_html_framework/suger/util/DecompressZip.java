/*
 * Extracts zip archives into the "apps" directory of the SD cache through a singleton, and reads
 * one text entry from a zip on disk. Every unzip overload leads to the three-argument form. That
 * form walks the entries with ZipInputStream, rejects any entry with a ".." path segment, creates
 * directories and copies files through a shared 4096-byte buffer. It returns the path of the first
 * directory entry. The two-argument forms retry once on failure and return null instead of
 * throwing. The shared _buffer and _location are why the extracting methods are synchronized.
 */
package dlxx.mam_html_framework.suger.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.mam.util.GetFileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Utility class for decompressing a zip file.
 *         
 */
public class DecompressZip {
	private String _zipFile;
	private String _location;
	private byte[] _buffer;
	private static DecompressZip instance;

	private static final int BUFFER_SIZE = 4096;

	/**
	 * The first caller creates the instance, and later calls return it whatever context they pass;
	 * the directory comes from FusionField.mAppContext.
	 */
	public static DecompressZip getInstance(Context context) {
		if (instance == null)
			instance = new DecompressZip(context);

		return instance;
	}

	/**
	 * Decompress into the 'apps' directory of the SD cache.
	 * 
	 * @param context the Context to use (typically current activity).
	 */
	private DecompressZip(Context context) {
		// Leaves _zipFile null and sets _location to the apps cache directory with a trailing
		// separator.
		this(null, ExternalStorage.getSDCacheDir(
				FusionField.mAppContext, "apps").getAbsolutePath()
				+ File.separator);
	}

	/**
	 * Decompress zipFile to progressive out put directory.
	 * 
	 * @param zipFile path of zip file to decompress.
	 * @param location path of out put directory to decompress into.
	 */
	private DecompressZip(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		// One buffer per instance, reused by every file copy.
		_buffer = new byte[BUFFER_SIZE];
		// An empty name makes dirChecker create the base directory itself.
		dirChecker("");
	}

	public synchronized String unzip(InputStream fin, String specialevent, String newversion) throws Exception {
		ZipInputStream zinStream = null;
		BufferedOutputStream out = null;
		FileOutputStream fileout = null;
		// Recomputed on each call with a trailing separator, so an entry named "a/b" is written
		// to apps/a/b.
		_location = ExternalStorage.getSDCacheDir(
				FusionField.mAppContext, "apps").getAbsolutePath() + File.separator;

		// Stays null if the archive has no directory entries, even when files were extracted.
		String appfilePath = null;

		Logger.d("zip", "unzip(): fin=" + fin);
		Logger.d("zip", "unzip(): _location=" + _location);
		File dir = new File(_location);
		if (dir.mkdirs()) {
			Logger.w("zip", "mkdirs failed: " + _location);
		}

		try {
			zinStream = new ZipInputStream(new BufferedInputStream(fin));
			ZipEntry entry;
			while ((entry = zinStream.getNextEntry()) != null) {
				String entryFileName = entry.getName();
				// An entry such as "x/../../evil" splits into "x", "..", "..", "evil" and throws,
				// which the catch below wraps and rethrows.
				checkEntryName(entryFileName);

				if (entry.isDirectory()) {					
					// For an entry "site/" this yields "<apps dir>/site/", which becomes the
					// returned path if it is the first directory.
					String folder = dirChecker(entryFileName);
					if (appfilePath == null) {						
						appfilePath = folder;
					}
					
				} else {
					File saveFile = GetFileUtil.getFile(_location + entryFileName);
					// A new stream is opened for every file and closed once it is written.
					fileout = new FileOutputStream(saveFile);
					out = new BufferedOutputStream(fileout, BUFFER_SIZE);
					// ZipInputStream reports end of stream at the end of the current entry, so
					// only this entry's bytes are copied.
					copyStream(zinStream, out, _buffer, BUFFER_SIZE);
					out.flush();
					out.close();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is rethrown as a plain Exception that carries the cause.
			throw new Exception("unzip exception now", e);
		} finally {
			if (zinStream != null) {
				// Closing the zip stream also closes the wrapped fin.
				Util.safeClose(zinStream);
			}
			if (out != null) {
				Util.safeClose(out);
			}
			if (fileout != null) {
				Util.safeClose(fileout);
			}
		}

		return appfilePath;
	}
	
	/**
	 * If the first attempt fails, the stream is closed and the same descriptor is wrapped again
	 * for one more attempt. If that also fails, the first exception is printed and null is
	 * returned.
	 */
	public synchronized String unzip(ParcelFileDescriptor file,String specialevent){
		InputStream finStream = null;
		String path = null;
		finStream = new ParcelFileDescriptor.AutoCloseInputStream(file);
		try {
			path = unzip(finStream,specialevent,"");
		} catch (Exception e) {
			try {
				if(finStream != null)
				finStream.close();
				finStream = new ParcelFileDescriptor.AutoCloseInputStream(file);
				path = unzip(finStream,specialevent,"RETRY/");
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}finally{
			try {
				if(finStream != null)
				finStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}
	
	/**
	 * Retries once with the same fin; if the retry also fails, null is returned and nothing is
	 * thrown.
	 */
	public synchronized String unzip(InputStream fin, String specialevent) {
		String path = null;
		try {
			path = unzip(fin, specialevent, "");
		} catch (Exception e) {
			try {
				path = unzip(fin, specialevent, "RETRY/");
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
		return path;
	}

	public synchronized String display(String filePath, String entryname) {
		String content = null;
		ZipFile zip = null;
		BufferedReader br = null;
		try {
			File file = new File(filePath);
			zip = new ZipFile(file);
			// For filePath "/d/site.zip" and entryname "index.html" the lookup is
			// "site/index.html". A file name without ".zip" makes substring throw, and neither
			// catch below handles that.
			String newPath = file.getName().substring(0, file.getName().indexOf(".zip"));
			ZipEntry ze = zip.getEntry(newPath + "/" + entryname);

			if (ze != null) {

				System.out.println(ze.getName() + ":");

				br = new BufferedReader(new InputStreamReader(
						zip.getInputStream(ze)));
				String readValue = null;
				StringBuffer stringBuffer = new StringBuffer();
				// readLine drops line terminators, so the lines are joined with no separator.
				while ((readValue = br.readLine()) != null) {
					stringBuffer.append(readValue);
				}
				content = stringBuffer.toString();
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Util.safeClose(br);
			Util.safeClose(zip);
		}

		// Null when the entry is absent or a zip or I/O error occurred.
		return content;
	}
	
	/**
	 * Not synchronized itself, but the method it calls is.
	 */
	public String unzip(InputStream fin) {
		return unzip(fin,"");
	}
	
	private void copyStream(InputStream is, OutputStream os, byte[] buffer, int bufferSize) throws IOException {
		int count = 0;
		try {
			while ((count = is.read(buffer, 0, bufferSize)) != -1) {
				os.write(buffer, 0, count);
			}
		} catch (IOException e) {
			throw e;
		}
	}

	private static void checkEntryName(String name) throws IOException {
		// Splits on both '/' and '\\', so a ".." segment is caught with either separator.
		for (String part : name.split("[/\\\\]")) {
			if ("..".equals(part)) {
				throw new IOException("Invalid zip entry: " + name);
			}
		}
	}

	private String dirChecker(String dir) {
		String s = null;
		// With no base location it returns null and creates nothing.
		if (_location != null) {
			s = _location + dir;
			File f = GetFileUtil.getFile(s);
			if (!f.isDirectory()) {
				boolean isSucc = f.mkdirs();
				if(!isSucc){
					Logger.d("DecompressZip", "dirChecker mkdirs failed!");
				}
			}
		}
		return s;
	}

	public native int extractZip(String strZip, String dstPath);

	public native String getFilenameInZip(String strZip);
}
