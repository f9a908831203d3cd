/*
 * Wraps external-storage file work in static helpers that log failures rather than throw them, and
 * return null or false instead. The app's data directory is checked or created again on each
 * appFile call, so callers must handle a null File when storage is missing or read-only. Write,
 * read, create, move, copy and recursive delete each open and close their own streams or channels,
 * and share no state, so they can be called in any order.
 */
package com.solvinex.android.sleepnowtrial;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileData {

	/**
	 * True only when storage reports the mounted state and its root is also writable; a card
	 * mounted read-only gives false.
	 */
	public static boolean isMediaCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				Environment.getExternalStorageDirectory().canWrite();
	}
	
	/**
	 * Returns the app's folder under external storage, or null when it neither exists nor can be
	 * made, or exists but is not writable.
	 */
	public static File ensureAppDataDir() {
		if (Log._DEBUG) Log.d(FileData.class, "ensureAppDataDir");
		File appDataDir = new File(Environment.getExternalStorageDirectory(), "data/com.solvinex.android.sleepnow");
		// mkdirs runs only when the folder is missing, so an existing folder goes straight to the
		// write check.
		if (!appDataDir.exists() && !appDataDir.mkdirs()) {
			if (Log._WARN) Log.w(FileData.class, "ensureAppDataDir couldn't create "+appDataDir.getAbsolutePath());
			appDataDir = null;
		}
		else if (!appDataDir.canWrite()) {
			if (Log._WARN) Log.w(FileData.class, "ensureAppDataDir can't write to "+appDataDir.getAbsolutePath());
			appDataDir = null;
		}
		else {
			if (Log._INFO) Log.i(FileData.class, "FileData: ensureAppDataDir "+appDataDir.getAbsolutePath());
		}
		return appDataDir;
	}
	
	/**
	 * Calls ensureAppDataDir each time, so a card removed between calls yields null here rather
	 * than a stale path.
	 */
	public static File appFile(String fileName) {
		File appDataDir = ensureAppDataDir();
		if (appDataDir != null) {
			return new File(appDataDir, fileName);
		}
		else {
			return null;
		}
	}
	
	/**
	 * With append true the text goes to the end of the file; with false the file is truncated
	 * first. Errors are logged and not reported to the caller.
	 */
	public static void writeToFile(File file, String data, boolean append) {
		BufferedWriter bfw = null;
		try {
			if (Log._INFO) Log.i(FileData.class, "FileData: writeFile "+file.getAbsolutePath());
			bfw = new BufferedWriter(new FileWriter(file, append));
			bfw.write(data);
			bfw.flush();
		} catch (Exception ex) {
			Log.e(FileData.class, "writeFile", ex);
		} finally {
			// The writer is closed in finally even after a failed write; it stays null if the
			// FileWriter could not be opened.
			try { if (bfw != null) bfw.close(); } catch (IOException ex) { Log.e(FileData.class, "writeFile", ex); }
		}
	}
	
	/**
	 * Returns true both when the file is created and when it already exists; false comes only from
	 * an exception, such as a missing parent folder.
	 */
	public static boolean createFile(File file) {
		boolean result = true;
		try {
			if (Log._INFO) Log.i(FileData.class, "createFile "+file.getAbsolutePath());
			if (!file.exists()) { 
				file.createNewFile();
			}
		}
		catch(Exception e)
		{
			Log.e(FileData.class, "createFile", e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Returns null when the file is missing or an IO error occurs, and an empty string for an
	 * empty file.
	 */
	public static String readFromFile(File file) {
		String ret = null;
		if (file.exists()) {
			StringBuilder returnString = new StringBuilder();
			try {
				FileInputStream fin = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fin);
				DataInputStream infile = new DataInputStream(bis);
				try {
					while (infile.available()!=0) {
						// readLine drops each line terminator, so a file holding "a" and "b" on
						// two lines comes back as "ab".
						returnString.append(infile.readLine());
					}
				} finally {
					fin.close();
					bis.close();
					infile.close();
				}
				ret = returnString.toString();
			} catch (FileNotFoundException e) {
				Log.e(FileData.class, "readFile", e);
			} catch (IOException e) {
				Log.e(FileData.class, "readFile", e);
			}
		}
		return ret;
	}

	/**
	 * Returns false without touching dstFile when the source is missing. With overwrite, an
	 * existing target is deleted before the rename; the result is whatever renameTo reports.
	 */
	public static boolean moveFile(File srcFile, File dstFile, boolean overwrite) {
		boolean ret = false;
		try {
			if (Log._INFO) Log.i(FileData.class, "moveFile "+srcFile.getAbsolutePath()+" -> "+dstFile.getAbsolutePath());
			if (srcFile.exists()) {
				if (overwrite && dstFile.exists()) {
					dstFile.delete();
				}
				ret = srcFile.renameTo(dstFile);
			}
		} catch (Throwable ex) {
			Log.e(FileData.class, "moveFile", ex);
		}
		return ret;
	}

	/**
	 * Copies the whole source in one channel transfer; returns true only if setup, transfer and
	 * both closes succeed.
	 */
	public static boolean copyFile(File srcFile, File dstFile, boolean overwrite) {
		try {
			if (Log._INFO) Log.i(FileData.class, "copyFile "+srcFile.getAbsolutePath()+" -> "+dstFile.getAbsolutePath());
			try {
				if (srcFile.exists()) {
					if (overwrite && dstFile.exists()) {
						dstFile.delete();
					}
					// Ensures dstFile exists before the stream opens; the FileOutputStream then
					// truncates any existing content anyway.
					dstFile.createNewFile();
				}
				else {
					return false;
				}
			} catch (IOException ex) {
				Log.e(FileData.class, "copyFile (can't overwrite)", ex);
				return false;
			}

			FileChannel inChannel = new FileInputStream(srcFile).getChannel();
			FileChannel outChannel = null;
			try {
				outChannel = new FileOutputStream(dstFile).getChannel();
				// Transfers bytes from position 0 up to the source size read at this moment.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (IOException ex) {
				Log.e(FileData.class, "copyFile (can't transfer)", ex);
				return false;
			} finally {
				try {
					if (inChannel != null) inChannel.close();
					if (outChannel != null) outChannel.close();
				} catch (IOException ex) {
					Log.e(FileData.class, "copyFile (can't close)", ex);
					// A failed close also turns the result into false, even after a complete
					// transfer.
					return false;
				}
			}
			return true;
        } 
		catch (FileNotFoundException ex) {
        	Log.e(FileData.class, "copyFile (not found)", ex);
        	return false;
        }
	}

	// Deletes all files and subdirectories under dir, then dir itself.
	// Returns true if all deletions were successful.
	// If a deletion fails, the method stops attempting to delete and returns false.
	public static boolean delete(File dir) {
	    // A plain file skips the loop and falls straight to its own delete.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = delete(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }

	    // A directory is now empty so it can be deleted
	    return dir.delete();
	}
}
