/*
 * Static, stateless helpers for hex encoding and decoding, MD5 hex digests, UTF-8 validation,
 * recursive deletion and file copying; getMD5Hex reuses toHex, and validateUTF8 wraps the private
 * charLength scan.
 */
package com.zallelix.xcahost.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {
	private final static String HEX = "0123456789abcdef";

	/**
	 * 将hex字符串转换为byte[]
	 * @param hex
	 * @return
	 */
	public static byte[] toByte(String hex) {
		// Two characters make one byte, so an odd trailing character is dropped.
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i=0; i<len; ++i) {
			int pos = i * 2;
			// byteValue wraps values above 0x7f, so "ff" parses to 255 and is stored as -1.
			bytes[i] = Integer.valueOf(hex.substring(pos, pos+2), 16).byteValue();
		}
		return bytes;
	}

	/**
	 * 将byte[]转换为hex字符串
	 * @param bytes
	 * @return
	 */
	public static String toHex(byte[] bytes) {
		return toHex(bytes, 0, bytes.length);
	}

	/**
	 * 将byte[]转换为hex字符串
	 * @param bytes
	 * @param offset
	 * @param length
	 * @return
	 */
	public static String toHex(byte[] bytes, int offset, int length) {
		if (bytes == null) {
			return "";
		}

		// An offset at the end is allowed: nothing follows it, so an empty array gives "".
		if (offset < 0 || offset > bytes.length) {
			throw new IndexOutOfBoundsException("offset "+offset+" out of bound");
		}
		// A negative length means the rest of the array: offset 2 on 5 bytes gives length 3.
		if (length < 0) {
			length = bytes.length - offset;
		}
		if (offset + length > bytes.length) {
			throw new IndexOutOfBoundsException("length "+length+" with offset "+offset+" out of bound");
		}

		StringBuffer sp = new StringBuffer(length * 2);
		for (int i=offset; i<offset+length; i++) {
			appendHex(sp, bytes[i]);
		}

		return sp.toString();
	}

	private static void appendHex(StringBuffer sp, byte b) {
		// Masking the sign-extended byte keeps each index in 0..15, so -1 appends "ff".
		sp.append(HEX.charAt((b&0x0f0) >> 4)).append(HEX.charAt(b&0x0f));
	}

	/**
	 * 利用java原生的摘要实现计算内容hex md5
	 * @param content
	 * @return hex md5字符串
	 * @throws java.security.NoSuchAlgorithmException 不支持MD5算法
	 */
	public static String getMD5Hex(byte[] content) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(content);
		return toHex(md.digest());
	}

	/**
	 * Counts UTF-8 sequences up to the six-byte lead form, and returns -1 on a bad lead byte, a
	 * bad continuation byte or a truncated sequence.
	 */
	private static int charLength(byte[] strBytes) {
		int count = 0;
		for (int i=0; i<strBytes.length; i++) {
			count++;
			byte b = strBytes[i];
			int right;
			if ((b&0x80) == 0x000) {
				continue;
			}

			if ((b&0xe0) == 0xc0) {
				right = 2;
			} else if ((b&0xf0) == 0xe0) {
				right = 3;
			} else if ((b&0xf8) == 0xf0) {
				right = 4;
			} else if ((b&0xfc) == 0xf8) {
				right = 5;
			} else if ((b&0xfe) == 0xfc) {
				right = 6;
			} else {
				return -1;
			}

			// For E4 B8 AD the lead byte sets right to 3, so two 10xxxxxx bytes are checked and
			// one character is counted.
			while (--right > 0) {
				i++;
				if (i >= strBytes.length) {
					return -1;
				}
				if ((strBytes[i]&0xc0) != 0x80) {
					return -1;
				}
			}
		}

		return count;
	}

	public static boolean validateUTF8(byte[] strBytes) {
		// An empty array counts 0 characters and is valid.
		return charLength(strBytes) != -1;
	}
	
	/**
	 * 删除文件或目录
	 * @param pathname
	 * @param toplevel true文件参数pathname为顶层目录
	 * @return true 成功
	 *         false 失败
	 */
	public static boolean delete(String pathname, boolean toplevel) {
		File file = new File(pathname);
		
		// A missing path counts as success.
		if (!file.exists()) {
			return true;
		}
		
		if (!toplevel) {
			// File.delete does not remove a non-empty directory.
			return file.delete();
		}
		
		if (file.isDirectory()) {
			String[] list = file.list();
			for (int i=0;i<list.length;i++) {
				String entryName = pathname+File.separator+list[i];
				// Deletion is depth-first and stops at the first failure, leaving later entries in
				// place.
				if (!delete(entryName,true)) {
					return false;
				}
			}
			return file.delete();
		} else {
			return file.delete();
		}
	}
	
	public static void copyFileUsingFileChannels(File source, File dest) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            // Copies the whole source into dest, which FileOutputStream has already truncated.
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            // Each channel is closed on its own, so a failure opening dest still closes the
            // source.
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }
}
