/*
 * Loads startup settings into static fields. init reads /ppm.o via readConfig, which reads the
 * resource, unpacks it with decompress and returns one UTF string; split cuts that at carets into
 * the version, flag and config name fields. The device model then comes from the MIDlet
 * description, so init must run before any of these fields are read.
 */
package com.game.device;

import com.game.init.GateScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public final class DeviceConfig {

	public static int version;

	public static String configName;

	public static String deviceModel = "";

	/**
	 * MIDlet对象，用于获取AppProperty
	 */
	private static MIDlet midlet;

	public DeviceConfig(Canvas canvas, GateScreen screen) {

	}

	/**
	 * 设备初始化，包括读ppm.o配置信息，设备机型信息
	 */
	public static void init(MIDlet midlet, String serviceNum, String protocol) {

		DeviceConfig.midlet = midlet;

		protocol = protocol.equalsIgnoreCase("DL") ? "DL" : protocol
				.equalsIgnoreCase("3G") ? "3G" : "MM"; // 默认mm
		String strCfg = readConfig("/ppm.o"); // 读配置文件
		// At least nine fields are needed, since index 8 is read; if readConfig fails it returns
		// null and split throws.
		String[] arrayCfg = split(strCfg, '^'); // 用^分割

		// The appended bar lets split emit the final field.
		String gameCfg = arrayCfg[0] + "|";
		String arrayGameCfg[] = split(gameCfg, '|'); // 根据|拆分

		version = Integer.parseInt(arrayCfg[3]); // 版本号
		boolean enabled = (arrayCfg[4].compareTo("true") == 0) ? true : false;
		configName = arrayCfg[8];

		// 设备机型信息
		try {
			String s = DeviceConfig.midlet.getAppProperty("MIDlet-Description");
			// The model is the trimmed text after the last comma, or the whole text when there is
			// none; "Game, ab " gives "ab". Any failure, such as a missing property, falls back to
			// a fixed model.
			deviceModel = s.substring(s.lastIndexOf(',') + 1, s.length())
					.trim();
		} catch (Exception e) {

			deviceModel = "N7610";
		}
		System.out.println("device====>>" + deviceModel);

	}

	/**
	 * Only pieces that end at a separator are emitted: split("a^b^c", '^') gives {"a", "b"}.
	 */
	private static String[] split(String text, char separator) {
		int i = 0;
		int j = 0;
		Vector parts = new Vector();
		for (j = 0; j < text.length(); j++) {
			if (text.charAt(j) != separator)
				continue;
			parts.addElement(new String(text.substring((i == 0 ? 0
					: i + 1), j)));
			i = j;
		}
		String[] result = new String[parts.size()];
		for (j = 0; j < parts.size(); j++)
			result[j] = ((String) parts.elementAt(j));
		return result;
	}

	private static String readConfig(String path) {
		String str = null;
		try {
			// 读资源文件ppm.o
			InputStream input = ResourceLoader
					.openResource(path);
			int i = 0;
			// A resource stream gives no length, so the bytes are counted in one pass and the
			// resource is reopened to read exactly that many.
			while (input.read() != -1)
				i++;
			input.close();
			byte[] packed = new byte[i];
			input = ResourceLoader.openResource(path);
			new DataInputStream(input).readFully(packed);
			input.close();
			// 解压缩
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					packed);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			decompress(byteInput, byteOutput);
			byte[] unpacked = byteOutput.toByteArray();
			byteInput.close();
			byteOutput.close();
			byteInput = new ByteArrayInputStream(unpacked);
			DataInputStream dataInput = new DataInputStream(
					byteInput);
			dataInput.readByte();
			str = dataInput.readUTF();
			dataInput.close();
			byteInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * LZSS-style unpacker with a 4096-byte ring window whose write position starts at 4078. Each
	 * flag byte covers eight items: a set bit is one literal byte, and a clear bit is a two-byte
	 * reference with position byte1 + 256 * the high nibble of byte2 and length field equal to the
	 * low nibble + 2. Returns the number of bytes written, or -1 for none.
	 */
	static private int decompress(ByteArrayInputStream inData,
			ByteArrayOutputStream outData) {
		int state = 0;
		int flags = 0;
		int byte1 = 0;
		int byte2 = 0;
		int windowOffset = 0;
		int matchLength = 0;
		int matchStart = 0;
		int bytesWritten = 0;
		byte[] buffer = new byte[4096 + 17];

		int bufferPos = 0xfee; // 窗口指针 4078
		int flagCount = 0;
		flags = 0;
		while (true) {
			// A reference copies matchLength + 1 bytes: byte1 0x34 and byte2 0x52 give start 0x534
			// and length 4, so 5 bytes are copied.
			if ((state == 2) && (windowOffset <= matchLength)) {// 匹配
				int index = (matchStart + windowOffset) & 0xfff;
				int b = buffer[index];
				buffer[bufferPos++] = (byte) b;
				outData.write((byte) b);
				bufferPos &= 0xFFF; // 防止越界4095
				/* output */
				windowOffset++;
				bytesWritten++;
			} else {
				// 数据标志
				flags >>>= 1;
				if ((flags & 256) == 0) { //256为每八个字节的编码标志
					flags = inData.read();
					if (flags == -1) {
						break;
					}
					flags |= 0xFF00;
				}

				// 当前数据是否编码
				if ((flags & 1) == 1) {
					byte1 = inData.read();
					if (byte1 != -1) {
						buffer[bufferPos++] = (byte) byte1;
						bufferPos &= 0xfff;
						outData.write((byte) byte1);
						bytesWritten++;
						state = 1;
					} else {
						break; // 退出
					}
				} else {
					byte1 = inData.read();
					if (byte1 != -1) {
						byte2 = inData.read();
						if (byte2 != -1) {
							matchStart = (byte1 | ((byte2 & 0xF0) << 4));
							matchLength = (byte2 & 0x0F) + 2;
							windowOffset = 0;
							state = 2;
						} else {
							break; // 退出
						}
					} else {
						break; // 退出
					}
				}
			}
		}
		if (bytesWritten == 0) {
			return (-1);
		} else {
			return (bytesWritten);
		}
	}
}
