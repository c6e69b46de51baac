/*
 * Static helpers for browsing, creating, emptying and hashing local files. getFileList builds the
 * file selector's listing from one directory. It uses getFileName, isHitFiles, getFileLastName and
 * getFileType to build a map per entry. It reads the shared static settings and theme on
 * FileSelector to hide entries, filter them, pick icons and decide what may be selected.
 * makeFilePath calls makeRootDirectory before creating the file, deleteDir and deleteDirs walk a
 * tree recursively, and getMd5 hashes a whole file; errors are printed or swallowed, with null
 * returned where a value is expected.
 */
package com.cytenix.chatoa4government.activity.fileutils;

import android.util.Log;

import com.cytenix.chatoa4government.activity.FileSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 本类提供一系列静态方法用于访问和创建本地文件、删除文件夹以及计算文件MD5.
 */
public class FileUtils {
	
	/**
	 * FileCompare has no fields, so this one shared instance serves both sorts.
	 */
	private static FileCompare fileCompare = new FileCompare();

	/**
	 * Returns null when the path is missing or not a directory; otherwise each entry is a map with
	 * name, path, icon, type and select keys.
	 */
	public static ArrayList<HashMap<String, Object>> getFileList(String filePath) {
		File parent = new File(filePath);

		if (!parent.exists() || !parent.isDirectory()) {
			return null;
		}
		File[] files = parent.listFiles();// 获得该文件路径下所有的文件
		// listFiles gives null on an I/O error, and that case is listed like an empty directory.
		if (files == null) {
			files = new File[0];
		}

		ArrayList<HashMap<String, Object>> folderArrayList = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> fileArrayList = new ArrayList<HashMap<String, Object>>();

		// Plain string equality, so "/sdcard/" still gets the up entry when rootPath is "/sdcard".
		if (!filePath.equals(FileSelector.rootPath)) {
			// 如果不是根目录
			HashMap<String, Object> map = new HashMap<String, Object>(3);
			map.put("name", "...返回上一级");
			map.put("icon", FileSelector.theme.upfolder);
			// The up entry carries the current directory itself, not its parent.
			map.put("path", filePath);
			map.put("type", FileType.UPTO);
			map.put("select", FileType.forbid);
			folderArrayList.add(map);
		}

		for (File file : files) {

			HashMap<String, Object> map = new HashMap<String, Object>(3);
			String path = file.getAbsolutePath();// 获得文件的绝对路径
			String name = getFileName(path);// 获得文件名

			// 判断是否隐藏文件，并确定配置是否显示
			if (isHitFiles(name)
					&& !FileSelector.fileConfig.showHiddenFiles)
				continue;

			if (file.isDirectory()) {
				map.put("name", name);
				map.put("path", path);
				map.put("icon", FileSelector.theme.folder);
				// With selectType FILE, folders are forbid; with any other selectType they are
				// unselect, and files follow the mirror rule below.
				map.put("type", FileType.FOLDER);
				// 判断用户所选类型是否是文件夹类型
				map.put("select", FileSelector.selectType == FileType.FILE ? FileType.forbid
						: FileType.unselect);
				folderArrayList.add(map);
			} else {

				String lastName = getFileLastName(name);
				// With -1 no extension filter applies; otherwise a doFilter match is kept when
				// positiveFilter is true and dropped when it is false.
				if (FileSelector.filterModel == -1) {
					// 配置要求不过滤，直接展示
				} else {
					boolean result = FileSelector.positiveFilter ? FileFilter
							.doFilter(lastName) : !FileFilter.doFilter(lastName);
					// 根据配置的过滤模式和正负过滤筛选文件
					if (!result)
						continue;
				}

				int type = getFileType(name);
				int icon;
				switch (type) {
				case FileType.AUDIO:
					icon = FileSelector.theme.audioIcon;
					break;
				case FileType.IMAGE:
					icon = FileSelector.theme.imageIcon;
					break;
				case FileType.VIDEO:
					icon = FileSelector.theme.videoIcon;
					break;
				case FileType.TEX:
					icon = FileSelector.theme.txtIcon;
					break;
				default:
					icon = FileSelector.theme.otherIcon;
					break;
				}

				map.put("name", name);
				map.put("path", path);
				map.put("icon", icon);
				map.put("type", FileType.FILE);
				map.put("select", FileSelector.selectType == FileType.FOLDER ? FileType.forbid
						: FileType.unselect);
				fileArrayList.add(map);

			}
		}
		// 开始分别排序并放入最后的结果中
		Collections.sort(folderArrayList, fileCompare);
		Collections.sort(fileArrayList, fileCompare);

		// Folders, including the up entry, come before files, and each group is in
		// case-insensitive order; the up label starts with '.', which sorts ahead of names
		// starting with digits or letters.
		folderArrayList.addAll(fileArrayList);
		return folderArrayList;
	}

	/**
	 * 获取文件类型
	 * 
	 * @param name
	 * @return
	 */
	public static int getFileType(String name) {
		String lastName = getFileLastName(name);
		if (lastName == null) {
			return FileType.OTHER;
		}
		// Matching is case-sensitive, so "a.mp4" is VIDEO but "photo.JPG" is OTHER.
		return lastName.equals("jpg") | lastName.equals("png")
				| lastName.equals("bmp") ? FileType.IMAGE
				: lastName.equals("avi") | lastName.equals("mp4")
						| lastName.equals("mkv") | lastName.equals("flv") ? FileType.VIDEO
						: lastName.equals("txt") ? FileType.TEX : lastName
								.equals("mp3") ? FileType.AUDIO
								: FileType.OTHER;
	}

	/**
	 * 获取文件的后缀名
	 * 
	 * @param name
	 * @return
	 */
	public static String getFileLastName(String name) {
		// Takes the text after the last dot: "a.tar.gz" gives "gz", "notes." gives "" (OTHER in
		// getFileType), "README" gives null.
		if (!name.contains(".")) {
			return null;
		}
		return name.substring(name.lastIndexOf(".") + 1);
	}

	/**
	 * 根据文件的路径，获取文件名
	 * 
	 * @param path
	 * @return
	 */
	public static String getFileName(String path) {
		// "/sdcard/a.txt" gives "a.txt"; with no '/', lastIndexOf is -1 and the whole string is
		// returned.
		return path.substring(path.lastIndexOf('/') + 1, path.length());
	}

	/**
	 * 如果文件存在，返回上一级目录的路径
	 * 
	 * @param path
	 * @return
	 */
	public static String getParentPath(String path) {
		final File mFile = new File(path);
		// Returns null for a path that does not exist, and also when File.getParent has no parent
		// to give, as for a root.
		if (mFile.exists()) {
			return mFile.getParent();
		}
		return null;
	}

	/**
	 * 判断文件是否是隐藏文件，用于控制隐藏文件的显示
	 * 
	 * @param filename
	 * @return
	 */
	public static boolean isHitFiles(String filename) {
		final String start = filename.substring(0, 1);
		return start.equals(".");
	}
	
	/**
	 * 创建文件
	 * @param dirPath
	 * @param fileName
	 */
	public static File makeFilePath(String dirPath, String fileName) {
		File file = null;
		// The directory is made first so createNewFile has a parent; the File is returned even
		// when creation failed.
		makeRootDirectory(dirPath);
		try {
			file = new File(dirPath, fileName);
			if(!file.exists()){
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;

	}

	/**
	 * 创建文件夹
	 * @param filePath
	 */
	public static void makeRootDirectory(String filePath) {
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				// mkdirs also creates missing ancestors; its result is only logged, and exceptions
				// are ignored.
				boolean mkdirs = file.mkdirs();
				Log.i("gao", "mkdirs: "+mkdirs);
			}
		} catch (Exception e) {

		}
	}
	/**
	 * 删除文件夹中的所有文件，保留目录本身
	 * 
	 * @param path
	 */
	public static void deleteDir(String path) {

		File dir = new File(path);
		// Removes files only, at every depth: for a/b/c.txt, c.txt is deleted and both a and a/b
		// remain, empty.
		if (!dir.exists() || !dir.isDirectory())
			return;

		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete(); // 删除所有文件
			} else if (file.isDirectory()) {
				deleteDir(file.getAbsolutePath()); // 递规的方式删除文件夹
			}
		}

	}
	/**
	 * 删除文件夹
	 * 
	 * @param path
	 */
	public static void deleteDirs(String path) {
		
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory())
			return;
		
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				file.delete(); // 删除所有文件
			} else if (file.isDirectory()) {
				Log.e("===","filepath === "+file.getAbsolutePath());
			}
			// Runs for every child; on a file just deleted it returns at once because the path is
			// no longer a directory, and on a subfolder it empties and removes it, which must
			// happen before dir.delete since File.delete does not remove a non-empty directory.
			deleteDirs(file.getAbsolutePath()); // 递规的方式删除文件夹
		}
		dir.delete();// 删除目录本身
		
	}




	/**
	 * 获取文件的MD5
	 * @param file
	 * @return
	 */
	public static String getMd5(File file) {
		FileInputStream fileInputStream = null;
		String md5 = null;
		try {
			fileInputStream = new FileInputStream(file);
			// Maps the whole file read-only; any failure, such as a missing file, leaves md5 null.
			MappedByteBuffer byteBuffer = fileInputStream.getChannel().map(
					FileChannel.MapMode.READ_ONLY, 0, file.length());
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			md5Digest.update(byteBuffer);
			// Signum 1 reads the digest bytes as unsigned, so a first byte of 0x80 or more does
			// not give a negative number with a leading '-'.
			BigInteger bi = new BigInteger(1, md5Digest.digest());
			// Leading zeros are kept, so a hash always has 32 hex digits.
			md5 = String.format("%032x", bi);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether or not hashing succeeded.
			if (fileInputStream != null) {
				try {
					fileInputStream.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5;
	}



}
