/*
 * Saves and loads the user's session list and gives generic helpers that write text or serialized
 * objects to files. Both save helpers write to a sibling "_interim" file first and then rename it
 * over the target. readSession tries the current comma list of friend uids first. If that is
 * empty, it falls back to an older semicolon-separated format that holds full records.
 */
package com.melvonix.exchange.utils;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.SessionInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ObjectIO {
	public static long time;

	/**
	 * Produces "u1,u2,", for example. The trailing comma causes no empty entry on read, because
	 * split drops trailing empty strings.
	 */
	public static void saveSession() {
		StringBuffer sessionStr = new StringBuffer();
		for (SessionInfo session : App.getInstance().sessions) {
			sessionStr.append(session.friend_uid + ",");
		}
		saveString(sessionStr.toString(),
				UriConfig.getSessionPathSDCard(App.getInstance().userName));
	}

	public static ArrayList<SessionInfo> readSession() {
		ArrayList<SessionInfo> data = null;
		readObject(UriConfig.getSessionPath(App.getInstance().userName));
		if (data == null) {
			String sessionStrs = null;
			String[] sessionStr = null;
			sessionStrs = readString(UriConfig.getSessionPathSDCard(App.getInstance().userName));
			// In the current format each piece is one friend uid, paired with the logged-in user.
			// The inner split of a comma-free piece always gives one element, so every piece is
			// kept.
			if (!Utils.isEmpty(sessionStrs)) {
				data = new ArrayList<SessionInfo>();
				sessionStr = sessionStrs.split(",");
				int i = 0;
				for (String str : sessionStr) {
					String[] s = str.split(",");
					if (s.length == 1)
						data.add(new SessionInfo(App.getInstance().userName, s[0]));
					i++;
				}
				return data;
			}
			sessionStrs = readString(UriConfig.getSessionPathSDCard_old(App.getInstance().userName));
			// In the older format, records are separated by ";" and hold five comma fields; a
			// fifth field of "1" means true. Records without five fields are skipped but still
			// advance i. Record i is stamped now minus i*10 ms, so the third gets now-20 and
			// earlier records sort as newer.
			if (!Utils.isEmpty(sessionStrs)) {
				data = new ArrayList<SessionInfo>();
				sessionStr = sessionStrs.split(";");
				int i = 0;
				for (String str : sessionStr) {
					String[] s = str.split(",");
					if (s.length == 5)
						data.add(new SessionInfo(
								s[0], s[1], s[2], s[3], s[4].equals("1") ? true : false, System.currentTimeMillis() - i * 10L));
					i++;
				}
			}
		}
		return data;
	}

	/**
	 * A failed write leaves the earlier target file untouched, because only the interim file is
	 * opened. Returns false for null data, an empty name, a parent directory that cannot be
	 * created, or an exception.
	 */
	public static boolean saveString(String data, String absFileName) {
		boolean ok = false;
		if (data != null && absFileName != null && absFileName.length() > 0) {
			File file = new File(absFileName + "_interim");
			String parent = file.getParent();
			if (parent != null) {
				if (!FileUtil.openOrCreatDir(parent)) {
					return false;
				}
			}
			BufferedWriter output = null;
			try {
				output = new BufferedWriter(new FileWriter(file));
				output.write(data);
				output.close();
				file.renameTo(new File(absFileName));
				ok = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (output != null) output.close(); } catch (Exception e) { }
			}
		}
		return ok;
	}

	/**
	 * Lines are joined with no separator between them. Returns null when the path is not a file or
	 * when reading fails.
	 */
	public static String readString(String absFileName) {
		String data = null;
		String item = null;
		File f = new File(absFileName);
		if (!f.isFile()) {
		} else {
			BufferedReader input = null;
			try {
				input = new BufferedReader(new FileReader(f));
				StringBuffer buffer = new StringBuffer();
				while ((data = input.readLine()) != null) {
					buffer.append(data);
				}
				item = buffer.toString();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				item = null;
			} finally {
				try { if (input != null) input.close(); } catch (Exception e) { }
			}
		}
		return item;
	}

	/**
	 * Uses the same interim-then-rename scheme as saveString, but with Java serialization. A
	 * non-Serializable object makes writeObject throw, so the method returns false.
	 */
	public static boolean saveObject(Object object, String absFileName) {
		boolean ok = false;
		if (object != null && absFileName != null && absFileName.length() > 0) {
			File file = new File(absFileName + "_interim");
			String parent = file.getParent();
			if (parent != null) {
				if (!FileUtil.openOrCreatDir(parent)) {
					return false;
				}
			}
			ObjectOutputStream oos = null;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(absFileName + "_interim");
				oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
				oos.close();
				fos.close();
				file.renameTo(new File(absFileName));
				ok = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (oos != null) oos.close(); } catch (Exception e) { }
				try { if (fos != null) fos.close(); } catch (Exception e) { }
			}
		}
		return ok;
	}

	/**
	 * Returns null when the file is absent. When reading fails, including on OutOfMemoryError, it
	 * returns the Integer 1 instead, so a caller must check the type before casting.
	 */
	public static Object readObject(String absFileName) {
		Object data = null;
		File f = new File(absFileName);
		if (!f.isFile()) {
		} else {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(absFileName);
				ois = new ObjectInputStream(fis);
				data = ois.readObject();

				ois.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
				data = 1;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				data = 1;
			} finally {
				try { if (ois != null) ois.close(); } catch (Exception e) { }
				try { if (fis != null) fis.close(); } catch (Exception e) { }
			}
		}
		return data;
	}
}
