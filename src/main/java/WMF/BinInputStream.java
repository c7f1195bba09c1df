/*
 * Reads unsigned 16-bit, signed 16-bit and 32-bit values byte by byte from a buffered stream,
 * using the byte order that littleEndian holds at call time. End of input sets the public eof flag
 * instead of throwing, so callers check eof after each read.
 */
package WMF;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

// Input data
class BinInputStream extends BufferedInputStream
{
  public boolean littleEndian = true;
  public boolean eof = false;

  public BinInputStream(InputStream in)
  {
    super(in);
  }

  public int readByte() throws IOException
  {
    int i = read();
    if(i==-1)
      eof = true;
    return i;
  }

  /**
   * Bytes 0x34 then 0x12 give 0x1234 when little-endian and 0x3412 otherwise; if either byte is
   * missing the result is -1.
   */
  public int readWord() throws IOException
  {
    int help, i;

    i = read();
    if(i==-1)
    {
      eof = true;
      return -1;
    }
    help = read();
    if(help==-1)
    {
      eof = true;
      return -1;
    }
    if(littleEndian)
      i = help*256+i;
    else
      i = help+i*256;
    return i;
  }

  public int readShortInt() throws IOException
  {
    int i = readWord();
    // On end of input the -1 from readWord is passed through unchanged.
    if(eof)
      return i;
    // Values above 32767 wrap to negative, so 65535 becomes -1.
    if(i>32767)
      i -= 65536;
    return i;
  }

  public int readInt() throws IOException
  {
    long help1, help2, help3;
    long i;

    i = read();
    if(i==-1)
    {
      eof = true;
      // A missing byte yields Integer.MAX_VALUE here, not -1.
      return Integer.MAX_VALUE;
    }
    help1 = read();
    if(help1==-1)
    {
      eof = true;
      return Integer.MAX_VALUE;
    }
    help2 = read();
    if(help2==-1)
    {
      eof = true;
      return Integer.MAX_VALUE;
    }
    help3 = read();
    if(help3==-1)
    {
      eof = true;
      return Integer.MAX_VALUE;
    }
    if(littleEndian)
      i = ((help3*256+help2)*256+help1)*256+i;
    else
      i = help3+256*(help2+256*(help1+i*256));
    // The cast to int turns sums above 2^31-1 into negative values.
    return (int)i;
  }
}
