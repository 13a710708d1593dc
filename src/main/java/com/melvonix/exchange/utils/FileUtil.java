/*
 * Small file-system helpers for recursive deletion, directory creation, byte copying and bitmap
 * saving. The copy and save helpers first create the target's parent directory through
 * openOrCreatDir.
 */
package com.melvonix.exchange.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具
 */
public class FileUtil {

	/** 删除文件，或整个目录 */
	public static void deleteFile(File file) {
		// listFiles gives null for a plain file, which ends the recursion; children are deleted
		// first because a directory can only be deleted once it is empty.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/** 目录已存在或创建成功时返回 true */
	public static boolean openOrCreatDir(String dir) {
		File file = new File(dir);
		return file.isDirectory() || file.mkdirs();
	}

	/** 返回复制的字节数，失败返回 -1 */
	public static long copyFile(String from, String to) {
		// getAbsoluteFile lets a bare name like "out.jpg" still yield a parent directory.
		openOrCreatDir(new File(to).getAbsoluteFile().getParent());
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[8192];
			long count = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				// A zero-length source returns 0, which is distinct from the -1 failure value.
				count += n;
			}
			return count;
		} catch (IOException e) {
			return -1;
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	public static void bitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) throws IOException {
		openOrCreatDir(new File(path).getAbsoluteFile().getParent());
		try (OutputStream out = new FileOutputStream(path)) {
			// Quality is 90; a false result from compress becomes an IOException, so callers see a
			// single failure path.
			if (!bitmap.compress(format, 90, out)) {
				throw new IOException("compress failed: " + path);
			}
		}
	}
}
