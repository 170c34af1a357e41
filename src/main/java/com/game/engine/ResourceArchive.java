/*
 * Loads a packed archive resource fully into memory and serves its entries by name as raw bytes,
 * images or decoded text. The file begins with a big-endian four-byte header, followed by a body
 * holding an entry count and, for each entry, a UTF name, an int size and that many bytes. Lookups
 * compare "/" plus the stored name with the requested name, so callers pass paths with a leading
 * slash.
 */
package com.game.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive
{
  private byte[][] entries;
  private String path;
  private String[] names;

  public ResourceArchive(String path)
  {
    load(path);
  }

  /**
   * Returns false on any read failure; the constructor ignores the result. A failure before the
   * name table is built leaves names null, so every lookup misses.
   */
  private boolean load(String path)
  {
    this.path = path;
    byte[] buffer;
    try
    {
      InputStream input = "".getClass().getResourceAsStream(path);
      buffer = new byte[4];
      new DataInputStream(input).readFully(buffer);
      int b0 = buffer[0] & 0xFF;
      int b1 = (buffer[1] & 0xFF) << 16;
      int b2 = (buffer[2] & 0xFF) << 8;
      int b3 = buffer[3] & 0xFF;
      // Bytes 0 to 3 form a big-endian int. For example, 00 00 03 E8 gives 1000, so 100 body bytes
      // are read.
      int length = b0 << 24 | b1 | b2 | b3;
      // the header stores ten times the size of the data that follows
      buffer = new byte[length / 10];
      new DataInputStream(input).readFully(buffer);
      input.close();
      ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);
      DataInputStream dataInput = new DataInputStream(byteInput);
      int count = dataInput.readInt();
      this.entries = new byte[count][];
      this.names = new String[count];
      for (int index = 0; index < count; index++)
      {
        this.names[index] = dataInput.readUTF();
        int size = dataInput.readInt();
        this.entries[index] = new byte[size];
        dataInput.readFully(this.entries[index]);
      }
      dataInput.close();
      System.gc();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Returns null when the name is missing or the bytes don't decode as an image.
   */
  public final Image getImage(String name)
  {
    Image image = null;
    int i;
    if ((i = indexOf(name)) == -1)
      return null;
    try
    {
      image = Image.createImage(this.entries[i], 0, this.entries[i].length);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return image;
  }

  /**
   * For a missing entry getBytes returns null and reading its length throws inside the try, so the
   * result is null.
   */
  public final String getString(String name)
  {
    try
    {
      byte[] data;
      return decodeUtf8(data = getBytes(name), 0, data.length);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public final byte[] getBytes(String name)
  {
    int index = indexOf(name);
    if ((index >= 0) && (index < this.entries.length))
      return this.entries[index];
    return null;
  }

  public final boolean contains(String name)
  {
    if (indexOf(name) > -1)
      return true;
    return false;
  }

  /**
   * Linear scan in archive order, where the first matching entry wins; "/ini.s" finds an entry
   * stored as "ini.s". If the table never loaded, it prints a message with the archive path and
   * returns -1.
   */
  private int indexOf(String name)
  {
    if (name == null)
      return -1;
    if (this.names == null)
    {
      System.out.println("o(︶︿︶)o------>>" + this.path + ":名字有问题");
      return -1;
    }
    for (int i = 0; i < this.names.length; i++)
      if (("/" + this.names[i]).equals(name))
        return i;
    return -1;
  }

  // decoding always starts at the beginning of the array; the first character is dropped
  private static String decodeUtf8(byte[] data, int offset, int length)
  {
    // Each input byte yields at most one char, so twice the length is more than enough room.
    char[] chars = new char[length << 1];
    int pos = 0;
    int count = 0;
    while (pos < length)
    {
      try
      {
        char ch;
        // A lead byte with the high bit set starts a three-byte sequence when 0x20 is also set,
        // otherwise a two-byte one. For example, C3 A9 gives (0x03<<6)+0x29 = 0xE9. Bytes below
        // 0x80 map directly.
        if ((data[pos] & 0x80) != 0)
        {
          if ((data[pos] & 0x20) != 0)
          {
            ch = (char)((char)((char)((data[pos] & 0xF) << 12) + ((char)(data[pos + 1] & 0x3F) << 6)) + (data[pos + 2] & 0x3F));
            pos += 3;
          }
          else
          {
            ch = (char)((char)((data[pos] & 0x1F) << 6) + (data[pos + 1] & 0x3F));
            pos += 2;
          }
        }
        else
        {
          ch = (char)data[pos];
          pos++;
        }
        chars[count++] = ch;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return new String(chars, 1, count - 1);
  }
}
