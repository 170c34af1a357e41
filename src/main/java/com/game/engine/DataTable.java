/*
 * Parses a binary table from an archive entry and answers cell lookups: the constructor reads the
 * header, the packed byte rows and a caret-separated string pool; getByte locates a cell by
 * per-column sizes, and getString finds it by its key slot in the pool.
 */
package com.game.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class DataTable {

	private String source;

	private byte columnCount; // 有多少列

	private byte[] columnTypes; // 每一列的类型

	private byte[] columnWidths; // 每一列的宽度

	private byte keyCount; // 标签数

	private byte[] columnKeys; // 每一个标签（是一个索引号的对应表）

	private byte rowSize;

	public short rowCount; // 行数

	private byte[] data; // 数据部份

	private String[] values; // 标签对应的具体值（字符串的素组）

	// 根据索引取字符串的值
	public final String getString(int row, int column) {
		int i;
		if (row > rowCount - 1) {
			System.out.println(source + "没有" + row + "行");
			return "";
		}
		// The pool holds keyCount strings per row in columnKeys order: with keyCount 2 and
		// columnKeys {1, 3}, row 2 column 3 is values[1 + 2 * 2] = values[5]. Unkeyed columns
		// return a diagnostic text.
		if (column < keyCount + columnWidths.length) {
			for (i = 0; i < keyCount; i++) {
				if (columnKeys[i] == column) {
					return values[i + row * keyCount];
				}
			}
		}
		return row + "行" + column + "列(非String类型吧！)";
	}

	// 取.o文件里的byte值（用法与getString()相同）
	public final byte getByte(int row, int column) {
		String[] mess = { "Byte", "Short", "Int" };
		int s = 0; // 数据的索引号
		if (row > rowCount - 1) {
			System.out.println(source + "没有" + row + "行");
			return this.data[0];
		}
		s = 0;
		// The columnTypes sizes of earlier columns are summed until reaching one whose
		// columnWidths entry equals column, which must have type 1; with sizes {1, 2, 1} and no
		// such entry, row 1 column 2 reads data[3 + 4].
		for (int i = 0; i < column; i++) {
			if (columnWidths[i] == column) {
				if (columnTypes[i] == 1 && i <= columnCount) {
					break;
				} else {
					System.out.println(source + "::" + row + "行" + column
							+ "列,数据类型不是-" + mess[0] + "-！！");
					return this.data[0];
				}
			} else {
				s = s + columnTypes[i];
			}
		}
		s = s + row * rowSize;
		return this.data[s];
	}

	public DataTable(String path, ResourceArchive archive) {
		try {
			this.source = path;
			byte[] bytes = archive.getBytes(source);
			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			DataInputStream in3 = new DataInputStream(in);
			columnCount = in3.readByte();
			rowCount = in3.readShort();
			columnTypes = new byte[columnCount];
			in3.read(columnTypes, 0, columnCount);
			keyCount = in3.readByte();
			columnWidths = new byte[columnCount];
			in3.read(columnWidths, 0, columnCount);
			columnKeys = new byte[keyCount];
			in3.read(columnKeys, 0, keyCount);
			for (int i = 0; i < columnTypes.length; i++) {
				rowSize = (byte) (rowSize + columnTypes[i]);
			}
			// A row takes the sum of the columnTypes entries in bytes, so {1, 2, 1} gives 4.
			data = new byte[rowSize * rowCount];
			in3.read(data, 0, rowSize * rowCount); // 读数据
			String s = in3.readUTF(); // 读值
			values = split(s, '^'); // 分割成字符串数组
			in3.close();
			in.close();
		} catch (IOException e) {
			System.out.println("数据有问题:" + path);
			e.printStackTrace();
		}
	}

	// 始终按^分割
	private static String[] split(String text, char separator) {
		int n = 0;
		int i1 = 0;
		Vector parts = new Vector();
		for (int i = 0; i < text.length(); i++) {
			// The text must end in a caret: past the last one, indexOf returns -1 and charAt
			// throws.
			i = text.indexOf('^', i);
			if (text.charAt(i) == '^') {
				parts.addElement(text.substring(n, i));
				n = i;
				if (text.charAt(n) == '^') {
					n++;
				}
			}
		}
		String[] result = new String[parts.size()];
		for (n = 0; n < parts.size(); n++)
			result[n] = ((String) parts.elementAt(n));
		return result;
	}

}
