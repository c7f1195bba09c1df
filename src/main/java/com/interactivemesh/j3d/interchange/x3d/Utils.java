/*
 * Turns X3D attribute text into Java values and Java 3D settings. The splitters scan text once and
 * treat commas and every character at or below a space as separators. The Into forms fill an array
 * the caller has sized. splitInteger, splitFloat, splitFloatNew and splitDouble grow their own
 * buffer and use a one-element array both for the size hint going in and for the value count
 * coming out. getIntArray, getFloatArray and getDoubleArray copy those results to exact length.
 * Other methods split -1 terminated index strips, cut quoted MFString values, map VertexFormat
 * names to GeometryArray flags, classify geometry types and apply TexCoordGeneration metadata.
 */
package com.interactivemesh.j3d.interchange.x3d;

import com.interactivemesh.j3d.VertexFormat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Vector4f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps no state between calls: its only fields are the four exponent tables at the end, and
 * nothing writes to them, so every method depends only on its arguments.
 */
final class Utils {

    // ###################################
    // ###################################
    // ------
    //  void splitIntegerInto(String string, int[] valueList);
    // ------
    // ###################################
    // ###################################

    void splitIntegerInto(String input, int[] valueList) {

        // Fills valueList from index 0 with the base-10 integers in input, one per token, for
        // callers that know the count in advance. valueList must have room for every token,
        // because an overflow raises ArrayIndexOutOfBoundsException and the catch below does not
        // convert it. WS and CC are the codes of space and comma, and any character at or below
        // space counts as a separator, so tabs and line breaks do too.
        final int WS = 32;
        final int CC = 44;
        // st starts at 0 and en at -1, and each stored token leaves en above st, so st > en after
        // the loop holds only when no token was stored.
        int st = 0, en = -1;
        int c = WS;
        int vc = 0;
        int i = 0;
        final int charPos = input.length();
        try {
            while (i < charPos) {
                c = input.charAt(i);
                if (c <= WS || c == CC) {
                    i += 1;
                }
                else {
                    st = i;
                    i += 1;
                    while (i < charPos) {
                        c = input.charAt(i);
                        if (c <= WS || c == CC) {
                            break;
                        }
                        i += 1;
                    }
                    // The inner scan stops at the next separator or at the end of input, so a last
                    // token with no trailing separator is still stored here; the i += 1 below
                    // steps over the separator that ended the token.
                    en = i;
                    valueList[vc++] = Integer.parseInt(input.substring(st, en), 10);
                    i += 1;
                }
            }
            // Reached only when the loop stored nothing: the whole input then goes to parseInt, so
            // an empty or separator-only input ends in X3dImportException.
            if (st > en) {
                valueList[vc] = Integer.parseInt(input.substring(st, charPos), 10);
            }
        }
        catch (NumberFormatException nfe) {
            // A malformed token such as 1.5 or 7a ends the whole call; values stored before it
            // stay in valueList.
            throw new X3dImportException("split integer into: ", nfe);
        }
    }  // End of splitIntegerInto(String string, int[] valueList);

    // ###################################
    // ###################################
    // ------
    //  void splitIntegerStripsInto(String string, int[] valueList);
    // ------
    // ###################################
    // ###################################

    void splitIntegerStripsInto(String input, int[] valueList) {

        // Reads an index list in which -1 ends each strip and keeps only the indices, dropping the
        // markers. MM is the code of '-'; a '-' and the character after it are skipped together as
        // one marker, so only non-negative values are stored. Worked: "0 1 2 -1 3 4" stores 0, 1,
        // 2, 3 and 4 and skips the "-1" at indices 6 and 7.
        final int MM = 45;
        // Both start at -1, so empty input stores nothing; st > en after the loop means the last
        // token ran to the end of input with no delimiter after it.
        int st = -1, en = -1;
        int c = 32;
        int vc = 0;
        int i = 0;
        final int charPos = input.length();
        try {
            while (i < charPos) {
                c = input.charAt(i);
                if (c == MM) {
                    i += 2;
                }
                else if (c > 47 && c < 58) {
                    st = i;
                    i += 1;
                    while (i < charPos) {
                        // Any character below '0' ends the token and is consumed with it.
                        // Characters from '0' upward, letters included, stay in the token and make
                        // parseInt fail.
                        if (input.charAt(i) < 48) {  // 43='+'  45='-'  46='.'  47='/'
                            en = i;
                            valueList[vc++] = Integer.parseInt(input.substring(st, i), 10);
                            i += 1;
                            break;
                        }
                        i += 1;
                    }
                }
                else {
                    i += 1;
                }
            }
            // Worked: in "0 1 2 -1 3 4" nothing follows the 4, so en stays at the previous token's
            // end, 10, while st is 11, and the 4 is parsed here.
            if (st > en) {
                valueList[vc] = Integer.parseInt(input.substring(st, charPos), 10);
            }
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("split integer into: ", nfe);
        }
    }  // End of splitIntegerStripsInto(String string, int[] valueList);
   //-------------------------------------------------------------------
   // with stripCountList
   //-------------------------------------------------------------------
    void splitIntegerStripsInto(String input, int[] valueList, int[] stripCountList) {
        // Same scan as the two-argument form, and also records how many values each strip holds.
        // sc counts finished strips and stripCt the values of the open one. The caller sizes both
        // valueList and stripCountList.
        final int MM = 45;
        int st = -1, en = -1;
        int c = 32;
        int vc = 0;
        int i = 0, sc = 0;
        final int charPos = input.length();
        int stripCt = 0;
        try {
            while (i < charPos) {
                c = input.charAt(i);
                if (c == MM) {
                    // Each marker closes the open strip even when it is empty, so two markers in a
                    // row store a count of 0.
                    stripCountList[sc++] = stripCt;
                    stripCt = 0;
                    i += 2;
                }
                else if (c > 47 && c < 58) {
                    st = i;
                    i += 1;
                    while (i < charPos) {
                        c = input.charAt(i);
                        if (c < 48) {  // 43='+'  45='-'  46='.'  47='/'
                            en = i;
                            valueList[vc++] = Integer.parseInt(input.substring(st, i), 10);
                            ++stripCt;
                            i += 1;
                            break;
                        }
                        i += 1;
                    }
                }
                else {
                    i += 1;
                }
            }
            // The last strip is recorded here when values follow the last marker. Input ending in
            // "-1" has already stored that count at the marker.
            if (st > en) {
                valueList[vc] = Integer.parseInt(input.substring(st, charPos), 10);
                ++stripCt;
            }
            // Worked: "0 1 2 -1 3 4" stores 3 at the marker and 2 here. "0 1 -1" stores 2 at the
            // marker and nothing here, since stripCt was reset to 0.
            if (stripCt > 0) {
                stripCountList[sc] = stripCt;
            }
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("split integer into: ", nfe);
        }
    }  // End of splitIntegerStripsInto(String string, int[] valueList, int[] stripCountList);

    // ###################################
    // ###################################
    // ------
    //  void splitFloatInto(String string, float[] valueList);
    // ------
    // ###################################
    // ###################################

    void splitFloatInto(String input, float[] valueList) {

        // Same tokenizer as splitIntegerInto with Float.parseFloat per token, so signs, decimals,
        // exponents and texts such as NaN are accepted. valueList must have room for every token.
        final char WS = ' ';
        final char CC = ',';
        int st = 0, en = -1;
        char c = WS;
        int vc = 0;
        int i = 0;
        final int charPos = input.length();
        try {
            while (i < charPos) {
                c = input.charAt(i);
                if (c <= WS || c == CC) {
                    i += 1;
                }
                else {
                    st = i;
                    i += 1;
                    while (i < charPos) {
                        c = input.charAt(i);
                        if (c <= WS || c == CC) {
                            break;
                        }
                        i += 1;
                    }
                    en = i;
                    valueList[vc++] = Float.parseFloat(input.substring(st, en));
                    i += 1;
                }
            }
            // As in splitIntegerInto, this runs only when no token was stored, so an empty or
            // blank input fails in parseFloat and surfaces as X3dImportException.
            if (st > en) {
                valueList[vc] = Float.parseFloat(input.substring(st, charPos));
            }
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("split float into: ", nfe);
        }
    }  // End of splitFloatInto(String string, float[] valueList);

    // ###################################
    // ###################################
    // ------
    //  void splitDoubleInto(String string, double[] valueList);
    // ------
    // ###################################
    // ###################################

    void splitDoubleInto(String input, double[] valueList) {

        // Double counterpart of splitFloatInto, with the same separators, the same size
        // precondition on valueList and the same outcome when no token is found.
        final char WS = ' ';
        final char CC = ',';
        int st = 0, en = -1;
        char c = WS;
        int vc = 0;
        int i = 0;
        final int charPos = input.length();
        try {
            while (i < charPos) {
                c = input.charAt(i);
                if (c <= WS || c == CC) {
                    i += 1;
                }
                else {
                    st = i;
                    i += 1;
                    while (i < charPos) {
                        c = input.charAt(i);
                        if (c <= WS || c == CC) {
                            break;
                        }
                        i += 1;
                    }
                    en = i;
                    valueList[vc++] = Double.parseDouble(input.substring(st, en));
                    i += 1;
                }
            }
            if (st > en) {
                valueList[vc] = Double.parseDouble(input.substring(st, charPos));
            }
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("split double into: ", nfe);
        }
    }  // End of splitDoubleInto(String string, double[] valueList);

    // ###################################
    // ###################################
    // ------
    //  int[] splitInteger(String input, int[] length);
    // ------
    // ###################################
    // ###################################

    int[] splitInteger(String input, int[] length) {

        // Grows its own buffer. length[0] comes in as the expected count and goes out as the
        // number of values parsed. The returned array may be longer than that count, with zeros
        // past it, so callers must read length[0] and not the array length.
        final int WS = 32;
        final int CC = 44;
        int len = 0;
        // Capacity starts at the hint but never below 16, so a hint of 0 or a negative hint still
        // gives 16 slots.
        int vl = Math.max(16, length[0]);
        int[] valueList = new int[vl];
        // With st and en both at -1 and each token leaving en above st, an empty or blank input
        // returns the 16-slot buffer with length[0] set to 0.
        int st = -1, en = -1;
        int c = WS;
        int i = 0;
        final int charPos = input.length();
        try {
            while (i < charPos) {
                c = input.charAt(i);
                if (c <= WS || c == CC) {
                    i += 1;
                }
                else {
                    st = i;
                    i += 1;
                    while (i < charPos) {
                        c = input.charAt(i);
                        if (c <= WS || c == CC) {
                            break;
                        }
                        i += 1;
                    }
                    en = i;
                    if (vl == len) {  // list is full
                        final int[] oldList = valueList;
                        // Grows by half. The 17th token turns 16 slots into 24, and later growth
                        // gives 36 and then 54. len is at least 16 here, so the new size is always
                        // larger.
                        vl = (int)(len * 1.5);
                        valueList = new int[vl];
                        System.arraycopy(oldList, 0, valueList, 0, len);
                    }
                    valueList[len++] = Integer.parseInt(input.substring(st, en), 10);
                    i += 1;
                }
            }
            if (st > en) {
                if (vl == len) {
                    final int[] oldList = valueList;
                    valueList = new int[oldList.length + 1];
                    System.arraycopy(oldList, 0, valueList, 0, len);
                }
                valueList[len++] = Integer.parseInt(input.substring(st, charPos), 10);
            }
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("split integer: ", nfe);
        }
        length[0] = len;
        return valueList;
    }  // End of splitInteger(String string, int[] length);

   // ###################################
   // ###################################
   // ------
   //  float[] splitFloatNew(String input, int[] length);
   // ------
   // ###################################
   // ###################################
   float[] splitFloatNew(String input, int[] length_) {

      // Same length_ contract as splitFloat, but written as a do-while. The first character is
      // read before the loop test, so input must not be empty, or charAt raises
      // StringIndexOutOfBoundsException, which is not caught.
      int size = Math.max(16, length_[0]);
      float[] valueList = new float[size];

      final int charPos = input.length();
      int index = 0;
      int pos = 0;
      char ch = 0;
      final int WS = ' ';
      final int CC = ',';

      try {
         do {
            ch = input.charAt(pos);
            if (ch <= WS || ch == CC) {
               ++pos;
            }
            else {
               final int st = pos;
               ++pos;
               while (pos < charPos) {
                  ch = input.charAt(pos);
                  if (ch <= WS || ch == CC) {
                     break;
                  }
                  ++pos;
               }

               if (size == index) {

                  final float[] oldList = valueList;
                  // Same growth as splitFloat: 16 slots become 24 on the 17th value.
                  size = (int) (index * 1.5);
                  valueList = new float[size];
                  System.arraycopy(oldList, 0, valueList, 0, index);
               }
               // pos stops on the separator or at the end of input, so st to pos is exactly the
               // token; the ++pos after it steps over the separator and, at the end, past charPos
               // so the loop exits.
               valueList[index++] = Float.parseFloat(input.substring(st, pos));
               ++pos;  
            }
         }
         while (pos < charPos);
      }
      catch (NumberFormatException nfe) {
         // The parser's message goes into the text of X3dImportException, and the exception is
         // also kept as the cause.
         throw new X3dImportException("split float : " + nfe.getMessage(), nfe);
      }
      length_[0] = index;
      return valueList;
   }  // End of splitFloatNew(...);

   // ###################################
   // ###################################
   // ------
   //  float[] splitFloat(String string, int[] length);
   // ------
   // ###################################
   // ###################################

   float[] splitFloat(String input, int[] length) {

      // Float counterpart of splitInteger with the same contract: length[0] holds the size hint on
      // entry and the value count on return, and the buffer may have unused trailing slots.
      final char WS = ' ';
      final char CC = ',';
      int len = 0;
      int vl = Math.max(16, length[0]);
      float[] valueList = new float[vl];
      int st = -1, en = -1;
      char c = WS;
      int i = 0;
      final int charPos = input.length();
      try {
         while (i < charPos) {
            c = input.charAt(i);
            if (c <= WS || c == CC) {
               i += 1;
            }
            else {
               st = i;
               i += 1;
               while (i < charPos) {
                  c = input.charAt(i);
                  if (c <= WS || c == CC) {
                     break;
                  }
                  i += 1;
               }
               en = i;
               if (vl == len) {  // list is full
                  final float[] oldList = valueList;
                  vl = (int)(len * 1.5);
                  valueList = new float[vl];
                  System.arraycopy(oldList, 0, valueList, 0, len);
               }
               valueList[len++] = Float.parseFloat(input.substring(st, en));
               i += 1;
            }
         }
         if (st > en) {
            if (vl == len) {
               final float[] oldList = valueList;
               valueList = new float[oldList.length + 1];
               System.arraycopy(oldList, 0, valueList, 0, len);
            }
            valueList[len++] = Float.parseFloat(input.substring(st, charPos));
         }
      }
      catch (NumberFormatException nfe) {
         throw new X3dImportException("split float: ", nfe);
      }
      length[0] = len;
      return valueList;
   }  // End of splitFloat(String string, int[] length);

   // ###################################
   // ###################################
   // ------
   //  double[] splitDouble(String string, int[] length);
   // ------
   // ###################################
   // ###################################

   double[] splitDouble(String input, int[] length) {

      // Double counterpart of splitFloat, with the same separators, size hint, growth by half and
      // length contract.
      final char WS = ' ';
      final char CC = ',';
      int len = 0;
      int vl = Math.max(16, length[0]);
      double[] valueList = new double[vl];
      int st = -1, en = -1;
      char c = WS;
      int i = 0;
      final int charPos = input.length();
      try {
         while (i < charPos) {
            c = input.charAt(i);
            if (c <= WS || c == CC) {
               i += 1;
            }
            else {
               st = i;
               i += 1;
               while (i < charPos) {
                  c = input.charAt(i);
                  if (c <= WS || c == CC) {
                     break;
                  }
                  i += 1;
               }
               en = i;
               if (vl == len) {  // list is full
                  final double[] oldList = valueList;
                  vl = (int)(len * 1.5);
                  valueList = new double[vl];
                  System.arraycopy(oldList, 0, valueList, 0, len);
               }
               valueList[len++] = Double.parseDouble(input.substring(st, en));
               i += 1;
            }
         }
         if (st > en) {
            if (vl == len) {
               final double[] oldList = valueList;
               valueList = new double[oldList.length + 1];
               System.arraycopy(oldList, 0, valueList, 0, len);
            }
            valueList[len++] = Double.parseDouble(input.substring(st, charPos));
         }
      }
      catch (NumberFormatException nfe) {
         throw new X3dImportException("split double: ", nfe);
      }
      length[0] = len;
      return valueList;
   }  // End of splitDouble(String string, int[] length);

   // ###################################
   // ###################################
   // ------
   //  ArrayList<String> splitString(String input, int guessTokenCount);
   //  Tokens are separated by whitespace or comma; delimiters are not kept.
   // ------
   // ###################################
   // ###################################

   ArrayList<String> splitString(String input, int guessTokenCount) {

      // Uses the same token scan as the numeric splitters, but keeps tokens as substrings without
      // parsing, so it raises no exception for any content. guessTokenCount only sets the starting
      // capacity, at least 4, and empty input gives an empty list.
      final char WS = ' ';
      final char CC = ',';
      final int size = Math.max(4, guessTokenCount);
      final ArrayList<String> strings = new ArrayList<String>(size);
      int st = -1, en = -1;
      char c = WS;
      int i = 0;
      final int charPos = input.length();
      while (i < charPos) {
         c = input.charAt(i);
         if (c <= WS || c == CC) {
            i += 1;
         }
         else {
            st = i;
            i += 1;
            while (i < charPos) {
               c = input.charAt(i);
               if (c <= WS || c == CC) {
                  break;
               }
               i += 1;
            }
            en = i;
            strings.add(input.substring(st, en));
            i += 1;
         }
      }
      if (st > en) {  // last token reaches the end of the input
         strings.add(input.substring(st, charPos));
      }
      return strings;
   }  // End of splitString(String string, int guessTokenCount);

    // ###################################
    // ###################################
    // ------
    //  String trimString(String string);
    // ------
    // ###################################
    // ###################################

    private String trimString(String string) {

        // Removes leading and trailing characters at or below a space, the same set the splitters
        // treat as separators. Worked: "  ab \n" gives "ab". An empty input, or one made only of
        // such characters, gives "" and never null.
        String trimStr = "";
        final char WS = ' ';
        int st = -1;
        int en = -1;
        char c = WS;
        final int charPos = string.length();
        for (int i = 0; i < charPos; ++i) {
            if ((c = string.charAt(i)) > WS) {
                st = i;
                break;
            }
        }
        if (st >= 0) {
            // Reached only when a non-blank character exists, so this backward scan always finds
            // one, and en ends at or after st.
            for (int i = charPos - 1; i >= 0; --i) {
                if ((c = string.charAt(i)) > WS) {
                    en = i;
                    break;
                }
            }
            trimStr = string.substring(st, en + 1);
        }
        return trimStr;
    }  // End of trimString(String string);

    // ###################################
    // ###################################
    // ------
    //  int getInteger(String string);
    // ------
    // ###################################
    // ###################################

    int getInteger(String string) {

        // Blank or empty text yields Integer.MIN_VALUE as a no-value marker, which a caller cannot
        // tell from the text -2147483648. Other unparsable text raises X3dImportException. trim is
        // called first, so string must not be null.
        String string_trim = string.trim();
        if (string_trim == null || string_trim.length() < 1) {
            return Integer.MIN_VALUE;
        }
        try {
            return Integer.parseInt(string_trim);
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("get integer: ", nfe);
        }
    }  // End of getInteger(String string);

    // ###################################
    // ###################################
    // ------
    //  float getFloat(String string);
    // ------
    // ###################################
    // ###################################

    float getFloat(String string) {

        // Blank or empty text gives Float.NaN. Float.parseFloat also accepts the text NaN, so
        // callers get the same result for both.
        String string_trim = string.trim();
        if (string_trim == null || string_trim.length() < 1) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(string_trim);
        }
        catch (NumberFormatException nfe) {
            throw new X3dImportException("get float: ", nfe);
        }
    }  // End of getFloat(String string);

    // ###################################
    // ###################################
    // ------
    //  int[] getIntArray(String string);
    // ------
    // ###################################
    // ###################################

    int[] getIntArray(String string) {
        // length[] is 'in' too
        int len = string.length() / 4 + 0;  // estimated token count
        // The hint assumes about four characters per integer. Worked: "1 2 3" has length 5, which
        // gives a hint of 1, and splitInteger raises that to 16.
        final int[] length = new int[]{len};
        final int[] intList = splitInteger(string, length);
        // length[0] now holds the count of parsed values, which can be less than intList.length.
        len = length[0];
        // splitInteger always returns an array, so the null result here comes only from input with
        // no tokens.
        if (intList == null || len < 1) {
            return null;
        }
        int[] intArray = null;
        // Both branches give the same exact-length copy: short lists are copied in a loop and
        // longer ones with System.arraycopy.
        if (len <= 16) {
            intArray = new int[len];
            for (int i = 0; i < len; ++i) {
                intArray[i] = intList[i];
            }
        }
        else {
            intArray = new int[len];
            System.arraycopy(intList, 0, intArray, 0, len);
        }
        return intArray;
    }  // End of getIntArray(String string);

    // ###################################
    // ###################################
    // ------
    //  float[] getFloatArray(String string);
    // ------
    // ###################################
    // ###################################

    float[] getFloatArray(String string) {
        // length[] is 'in' too
        int len = string.length() / 9 + 0;  // estimated token count
        // Same as getIntArray with floats and a hint of one value per nine characters. Worked: a
        // 90-character string starts at 10, which splitFloat raises to 16. Input with no tokens
        // gives null.
        final int[] length = new int[]{len};
        final float[] floatList = splitFloat(string, length);
        len = length[0];
        if (floatList == null || len < 1) {
            return null;
        }
        float[] floatArray = null;
        if (len <= 16) {
            floatArray = new float[len];
            for (int i = 0; i < len; ++i) {
                floatArray[i] = floatList[i];
            }
        }
        else {
            floatArray = new float[len];
            System.arraycopy(floatList, 0, floatArray, 0, len);
        }
        return floatArray;
    }  // End of getFloatArray(String string);

    // ###################################
    // ###################################
    // ------
    //  double[] getDoubleArray(String string);
    // ------
    // ###################################
    // ###################################

    double[] getDoubleArray(String string) {
        // length[] is 'in' too
        int len = string.length() / 14 + 0;  // estimated token count
        // Hint of one value per fourteen characters. The first length[0] values are copied into an
        // exact-size array, and input with no tokens gives null.
        final int[] length = new int[]{len};
        final double[] doubleList = splitDouble(string, length);
        len = length[0];
        if (doubleList == null || len < 1) {
            return null;
        }
        double[] doubleArray = new double[len];
        for (int i = 0; i < len; ++i) {
            doubleArray[i] = doubleList[i];
        }
        return doubleArray;
    }  // End of getDoubleArray(String string);

    // ###################################
    // ###################################
    // ------
    //  String[] getStrings(String string);
    // ------
    // ###################################
    // ###################################

    String[] getStrings(String string) {

        // Returns the whitespace- or comma-separated tokens as an exact-size array. Quotes get no
        // special treatment here, so a quoted value that contains a space becomes two tokens. No
        // tokens gives null.
        final ArrayList<String> strings = splitString(string, 10);
        int len;
        if (strings == null || (len = strings.size()) < 1) {
            return null;
        }
        final String[] stringArray = new String[len];
        for (int i = 0; i < len; ++i) {
            stringArray[i] = strings.get(i);
        }
        return stringArray;
    }  // End of getStrings(String string);

    // ###################################
    // ###################################
    // ------
    //  ArrayList<String> getMFStrings(String string, boolean closeEmpty);
    // ------
    // ###################################
    // ###################################

    ArrayList<String> getMFStrings(String string, boolean closeEmpty) {

        // Every '"' not preceded by a backslash is recorded, so an escaped quote stays inside its
        // value.
        final ArrayList<Integer> fromTo = new ArrayList<Integer>(10);
        final int strlen = string.length();
        char c;
        for (int i = 0; i < strlen; ++i) {
            // The backslash is not removed: the value keeps the backslash and the quote as two
            // characters, because substring copies the text unchanged.
            if ((c = string.charAt(i)) == '"' && (i == 0 || string.charAt(i - 1) != '\\')) {
                fromTo.add(i);
            }
        }
        int len = fromTo.size();
        ArrayList<String> mfStrings = null;
        // Fewer than two unescaped quotes means there is no quoted pair. A single lone quote also
        // lands in the else branch and stays in the value, since trimString removes only
        // whitespace.
        if (len > 1) {
            mfStrings = new ArrayList<String>(len / 2);
        }
        else {
            mfStrings = new ArrayList<String>(1);
            string = trimString(string);  // no quotes: the whole string is one value
            // closeEmpty decides whether empty values are kept. With it set, empty input yields a
            // list holding one empty string; without it, the list is empty. trimString never
            // returns null, so only the length test matters.
            if (closeEmpty) {
                mfStrings.add(string);
            }
            else if (string != null && string.length() > 0) {
                mfStrings.add(string);
            }
            return mfStrings;
        }
        int q0 = 0, q1 = 0;
        String mfString = null;
        // Quotes are paired in order as (0,1), (2,3) and so on, and the text between pairs is
        // dropped. Worked: "a" "" "b c" has quotes at 0, 2, 4, 5, 7 and 11 and yields a, an empty
        // value and b c. With an odd count above one, the last unpaired quote is ignored.
        for (int i = 0; i + 1 < len; i += 2) {
            q0 = fromTo.get(i);
            q1 = fromTo.get(i + 1);
            mfString = string.substring(q0 + 1, q1);
            // Spaces just inside the quotes are trimmed, so " a " gives a; with closeEmpty false,
            // a value that is empty after trimming is dropped.
            mfString = trimString(mfString);
            if (closeEmpty) {
                mfStrings.add(mfString);
            }
            else if (mfString != null && mfString.length() > 0) {
                mfStrings.add(mfString);
            }
        }
        return mfStrings;
    }  // End of getMFStrings(String string, boolean closeEmpty);

    // ###################################
    // ###################################
    // ------
    //  HashMap<String, Element> getChildElements(Element element);
    // ------
    // ###################################
    // ###################################

    HashMap<String, Element> getChildElements(Element element) {

        // Maps each direct child element by its tag name; text, comments and deeper descendants
        // are ignored. When two children share a tag, the later one replaces the earlier. No
        // children, or no element children, gives null and not an empty map.
        final NodeList children = element.getChildNodes();
        if (children == null || children.getLength() < 1) {
            return null;
        }
        // Sized to the child count with load factor 1.0, so the map holds every element child
        // without resizing.
        final HashMap<String, Element> propsHt =
                    new HashMap<String, Element>(children.getLength(), 1.0f);
        Element childElement = null;
        for (int i = 0; i < children.getLength(); ++i) {
            if (children.item(i) instanceof Element) {
                childElement = (Element)children.item(i);
                propsHt.put(childElement.getTagName(), childElement);
            }
        }
        return (propsHt.isEmpty()) ? null : propsHt;
    }  // End of getChildElements(Element element);

    // ###################################
    // ###################################
    // ------
    //  int getVertexFormatComponents(String[] strings);
    // ------
    // ###################################
    // ###################################

    int getVertexFormatComponents(String[] strings) {  // names of VertexFormat define vertexFormat

        // Turns VertexFormat constant names into the OR of their getGeometryArrayBit values. Names
        // that are null or shorter than two characters are skipped. An unknown name makes valueOf
        // throw IllegalArgumentException, which is rethrown as X3dImportException.
        int vf = 0;
        if (strings == null || strings.length < 1) {
            throw new X3dImportException("VertexFormatComponents: strings == null || strings.length < 1 !!");
        }
        VertexFormat format = null;
        String string = null;
        int bit;
        final int len = strings.length;
        for (int i = 0; i < len; ++i) {
            if ((string = strings[i]) == null || string.length() < 2) {
                continue;
            }
            try {
                format = VertexFormat.valueOf(strings[i]);
                // All five names are refused in this list; four of them are the only names that
                // getVertexFormatByRef accepts.
                if (format == VertexFormat.USE_COORD_INDEX_ONLY ||
                    format == VertexFormat.BY_REFERENCE ||
                    format == VertexFormat.BY_REFERENCE_INDICES ||
                    format == VertexFormat.INTERLEAVED ||
                    format == VertexFormat.USE_NIO_BUFFER) {
                    throw new X3dImportException("VertexFormatComponents: illegal = "
                                      + format.name() + " !!");
                }
                bit = format.getGeometryArrayBit();
                vf |= bit;
            }
            catch (IllegalArgumentException iae) {
                throw new X3dImportException(iae);
            }
        }
        // Coordinates are required
        if ((vf & GeometryArray.COORDINATES) == 0) {
            throw new X3dImportException("VertexFormatComponents: COORDINATES is missing !!");
        }
        return vf;
    } // End of getVertexFormatComponents(String[] strings);

    // ###################################
    // ###################################
    // ------
    //  int getVertexFormatByRef(String[] strings);
    // ------
    // ###################################
    // ###################################

    int getVertexFormatByRef(String[] strings) {  // names of VertexFormat define vertexFormat

        // Accepts only BY_REFERENCE, BY_REFERENCE_INDICES, INTERLEAVED and USE_NIO_BUFFER and ORs
        // their bits. Any other valid name raises X3dImportException, and the result must contain
        // the GeometryArray.BY_REFERENCE bit.
        int vf = 0;
        if (strings == null || strings.length < 1) {
            throw new X3dImportException("VertexFormatByRef: strings == null || strings.length < 1 !!");
        }
        // A single empty string returns 0, meaning no by-reference flags, and skips the
        // BY_REFERENCE check below; strings[0] must not be null at this point.
        if (strings.length == 1 && strings[0].length() == 0) {
            // Alternative empty enum with a String[]{""} possible !
            return 0;
        }
        VertexFormat format = null;
        int bit;
        try {
            final int len = strings.length;
            for (int i = 0; i < len; ++i) {
                format = VertexFormat.valueOf(strings[i]);
                if (format == VertexFormat.BY_REFERENCE ||
                    format == VertexFormat.BY_REFERENCE_INDICES ||
                    format == VertexFormat.INTERLEAVED ||
                    format == VertexFormat.USE_NIO_BUFFER) {
                    bit = format.getGeometryArrayBit();
                    vf |= bit;
                }
                else {
                    throw new X3dImportException("VertexFormatByRef: illegal = "
                                      + format.name() + " !!");
                }
            }
        }
        catch (IllegalArgumentException iae) {
            throw new X3dImportException(iae);
        }
        if ((vf & GeometryArray.BY_REFERENCE) == 0) {
            throw new X3dImportException("VertexFormatByRef: BY_REFERENCE is missing !!");
        }
        return vf;
    } // End of getVertexFormatByRef(String[] strings);

    // ###################################
    // ###################################
    // ------
    //  int getVertexFormatByRef(EnumSet<VertexFormat> refFlags);
    // ------
    // ###################################
    // ###################################

    int getVertexFormatByRef(EnumSet<VertexFormat> refFlags) {  // names of VertexFormat define vertexFormat

        // Has three outcomes: a null set gives Integer.MIN_VALUE, an empty set gives 0, and a
        // non-empty set gives the OR of its flags' bits. A non-empty set must contain BY_REFERENCE
        // and may add only BY_REFERENCE_INDICES, INTERLEAVED and USE_NIO_BUFFER; anything else
        // raises X3dImportException.
        int vf = Integer.MIN_VALUE;
        if (refFlags == null) {
            return vf;
        }
        if (refFlags.isEmpty()) {
            vf = 0;
        }
        else {
            if (!refFlags.contains(VertexFormat.BY_REFERENCE)) {
                throw new X3dImportException("VertexFormatByRef: BY_REFERENCE is missing in EnumSet !!");
            }
            vf = 0;
            int bit;
            for (VertexFormat rf : refFlags) {
                if (rf == VertexFormat.BY_REFERENCE ||
                    rf == VertexFormat.BY_REFERENCE_INDICES ||
                    rf == VertexFormat.INTERLEAVED ||
                    rf == VertexFormat.USE_NIO_BUFFER) {
                    bit = rf.getGeometryArrayBit();
                    vf |= bit;
                }
                else {
                    throw new X3dImportException("VertexFormatByRef: illegal enum = "
                                                  + rf.name() + " !!");
                }
            }
        }
        return vf;
    } // End of getVertexFormatByRef(EnumSet<VertexFormat> refFlags);

    // ###################################
    // ###################################
    // ------
    //  EquiClass getEquivalenceClass(GeometryArray geometry);
    // ------
    // ###################################
    // ###################################
    EquiClass getEquivalenceClass(GeometryArray geometry) {

        // Sorts geometry by its Java 3D type, in indexed and plain form. Triangle, triangle strip,
        // triangle fan and quad arrays count as polygons, line and line strip arrays as lines, and
        // point arrays as points. Any other type gives null, and so does a null geometry, since
        // instanceof is false for null.
        if (geometry instanceof IndexedGeometryArray) {
            if (geometry instanceof IndexedTriangleArray) {
                return EquiClass.EQUI_POLYGON;
            }
            else if (geometry instanceof IndexedGeometryStripArray) {
                if (geometry instanceof IndexedTriangleStripArray) {
                    return EquiClass.EQUI_POLYGON;
                }
                else if (geometry instanceof IndexedTriangleFanArray) {
                    return EquiClass.EQUI_POLYGON;
                }
                else if (geometry instanceof IndexedLineStripArray) {
                    return EquiClass.EQUI_LINE;
                }
            }
            else if (geometry instanceof IndexedLineArray) {
                return EquiClass.EQUI_LINE;
            }
            else if (geometry instanceof IndexedPointArray) {
                return EquiClass.EQUI_POINT;
            }
            else if (geometry instanceof IndexedQuadArray) {
                return EquiClass.EQUI_POLYGON;
            }
        }
        else if (geometry instanceof GeometryStripArray) {
            if (geometry instanceof TriangleStripArray) {
                return EquiClass.EQUI_POLYGON;
            }
            else if (geometry instanceof TriangleFanArray) {
                return EquiClass.EQUI_POLYGON;
            }
            else if (geometry instanceof LineStripArray) {
                return EquiClass.EQUI_LINE;
            }
        }
        else if (geometry instanceof QuadArray) {
            return EquiClass.EQUI_POLYGON;
        }
        else if (geometry instanceof TriangleArray) {
            return EquiClass.EQUI_POLYGON;
        }
        else if (geometry instanceof LineArray) {
            return EquiClass.EQUI_LINE;
        }
        else if (geometry instanceof PointArray) {
            return EquiClass.EQUI_POINT;
        }
        return null;
    } // End of getEquivalenceClass(GeometryArray geometry);

    // ###################################
    // ###################################
    // ------
    //  int checkCreaseAngles(float[] toBeChecked);
    //  Returns the index of the first NaN or infinite angle,
    //  Integer.MAX_VALUE if all are finite, Integer.MIN_VALUE if none are given.
    // ------
    // ###################################
    // ###################################
    int checkCreaseAngles(float[] toBeChecked) {

        // Only NaN and infinities are flagged; negative or very large finite angles pass. Worked:
        // {0.5, NaN, 1} gives 1.
        if (toBeChecked == null || toBeChecked.length < 1) {
            return Integer.MIN_VALUE;
        }
        final int len = toBeChecked.length;
        float value;
        for (int i = 0; i < len; ++i) {
            if (Float.isNaN(value = toBeChecked[i]) || Float.isInfinite(value)) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    } // End of checkCreaseAngles(float[] toBeChecked);

    // ###################################
    // ###################################
    // ------
    //  void setTexCoordGenProps(TexCoordGeneration tcg, MetaDataSet genMetaSet);
    //      Format and GenMode are names of TexCoordGeneration constants
    // ------
    // ###################################
    // ###################################
    void setTexCoordGenProps(TexCoordGeneration tcg, MetaDataSet genMetaSet) {
        // name is used only in the error messages below; na stands in when the TexCoordGeneration
        // has none.
        String name = tcg.getName();
        if (name == null || name.length() < 1) {
            name = "na";
        }

        MetaDataOne entry;
        // Every key in genMetaSet is optional: a missing entry leaves that property of tcg
        // unchanged.
        if ((entry = genMetaSet.getOne("Enable")) != null) {
            tcg.setEnable(entry.getBoolean());
        }
        Object object;
        final Class<TexCoordGeneration> texCoordClass = TexCoordGeneration.class;
        try {
            if ((entry = genMetaSet.getOne("Format")) != null) {
                // The entry's text must name a public field of TexCoordGeneration, such as
                // TEXTURE_COORDINATE_2. getInt(null) reads it because a static field needs no
                // instance. An unknown name raises NoSuchFieldException, which is rethrown below
                // as X3dImportException.
                object = texCoordClass.getField(entry.getString());
                int staticValue = ((Field)object).getInt(null);
                tcg.setFormat(staticValue);
            }
            if ((entry = genMetaSet.getOne("GenMode")) != null) {
                object = texCoordClass.getField(entry.getString());
                int staticValue = ((Field)object).getInt(null);
                tcg.setGenMode(staticValue);
            }
        }
        catch (NoSuchFieldException nsfe) {
            throw new X3dImportException(nsfe);
        }
        catch (IllegalAccessException iae) {
            throw new X3dImportException(iae);
        }
        // One Vector4f is filled from each plane array in turn and then passed to the matching
        // setter.
        final Vector4f plane = new Vector4f();
        float[] planeArr = null;
        if ((entry = genMetaSet.getOne("PlaneS")) != null) {

            // The cast requires the stored value to be a float[]. It must hold exactly four plane
            // coefficients, and any other length raises X3dImportException naming the plane and
            // tcg's name.
            planeArr = (float[])entry.getValue();
            if (planeArr == null || planeArr.length != 4) {
                throw new X3dImportException("\nTexCoordGeneration (name = " + name
                + ") : PlaneS == null || length != 4 !!");
            }
            plane.set(planeArr);
            tcg.setPlaneS(plane);
        }
        if ((entry = genMetaSet.getOne("PlaneT")) != null) {
            planeArr = (float[])entry.getValue();
            if (planeArr == null || planeArr.length != 4) {
                throw new X3dImportException("\nTexCoordGeneration (name = " + name
                + ") : PlaneT == null || length != 4 !!");
            }
            plane.set(planeArr);
            tcg.setPlaneT(plane);
        }
        if ((entry = genMetaSet.getOne("PlaneR")) != null) {
            planeArr = (float[])entry.getValue();
            if (planeArr == null || planeArr.length != 4) {
                throw new X3dImportException("\nTexCoordGeneration (name = " + name
                + ") : PlaneR == null || length != 4 !!");
            }
            plane.set(planeArr);
            tcg.setPlaneR(plane);
        }
        if ((entry = genMetaSet.getOne("PlaneQ")) != null) {
            planeArr = (float[])entry.getValue();
            if (planeArr == null || planeArr.length != 4) {
                throw new X3dImportException("\nTexCoordGeneration (name = " + name
                + ") : PlaneQ == null || length != 4 !!");
            }
            plane.set(planeArr);
            tcg.setPlaneQ(plane);
        }
    } // End of setTexCoordGenProps(TexCoordGeneration tcg, MetaDataSet genMetaSet);

   // ###################################
   // ###################################
   // ------
   //  float parseFloatFromTrimmedString(String string, int st, int en);
   //  Parses the characters from 'st' (inclusive) to 'en' (exclusive).
   // ------
   // ###################################
   // ###################################
   private float parseFloatFromTrimmedString(String string, int st, int en) {

      // 'String Positions'
      int idxFstDigit = -1;  // means 0 is valid !
      // Parses string from st inclusive to en exclusive by hand. It records where the mantissa
      // digits, the dot, the e and the exponent digits lie. It then builds the mantissa as a long
      // with the dot skipped, folds the dot's position into a base-10 exponent, and scales with
      // the tables below. string.charAt(st) is read unconditionally, so the range must hold at
      // least one character.
      int idxDot = -1;
      int idxLastDigit = -1;
      int idxE = -1;
      int idxFstExp = -1;
      int idxLastExp = -1;
      int power;
      // Built from all mantissa digits as one integer; the dot's position is applied later through
      // expo.
      long mantisse;
      int adaptExpo;
      // 'Signs'
      boolean signM = false, signE = false;
      // 'Positions'
      int i = st, last = en - 1;
      boolean doRun = true;

      char ch = 32;
      // A leading sign is consumed here. A first character above '9', such as a letter, gives NaN
      // at once; any other first character is left for the loop by stepping i back one.
      ch = string.charAt(i);
      if (ch == 45) {  // '-' = 45
         signM = true;
      }
      else if (ch != 43) {  // '+' = 43
         if (ch > 57) {  // beyond '9'
            return Float.NaN;
         }
         --i;  // no sign: start at the first character
      }
      while (doRun && ++i < en) {
         // The final character is always taken as the last mantissa digit and ends the scan,
         // without checking what it is.
         if (i == last) {
            if (idxFstDigit < 0) {
               idxFstDigit = i;
            }
            idxLastDigit = i;
            doRun = false;
            continue;
         }
         ch = string.charAt(i);
         if (ch == 46) {  // '.' = 46
            idxDot = i;
            continue;
         }
         // At e or E the mantissa ends just before it. The inner loop picks up the exponent sign
         // and the first exponent digit, and the exponent's last digit is again the final
         // character.
         if (ch == 101 || ch == 69) {  // 'e' = 101 || 'E' = 69
            idxE = i;
            if (idxFstDigit >= 0) {
               idxLastDigit = i - 1;
            }
            while (doRun && ++i < en) {
               if (i == last) {
                  if (idxFstExp < 0) {
                     idxFstExp = i;
                  }
                  idxLastExp = i;
                  doRun = false;
                  continue;
               }
               ch = string.charAt(i);
               if (ch == 45) {  // '-' = 45
                  signE = true;
                  continue;
               }
               if (ch == 43)  {  // '+' = 43
                  continue;
               }
               if (idxFstExp < 0) {
                  idxFstExp = i;
               }
            }
            // After the inner loop, i has reached en or doRun is false, so the outer loop also
            // ends.
            continue;
         }
         if (idxFstDigit < 0) {
            idxFstDigit = i;
         }
      }//while
      // No mantissa digit and no exponent marker means there is nothing to parse.
      if (idxFstDigit < 0 && idxE < 0) {
         System.out.println("getF : idxFirstDigit < 0 = " + idxFstDigit);
         return Float.NaN;
      }
      int expo = 0;
      if (idxE >= 0 && idxLastExp >= 0) {
         int j = idxFstExp;
         final int limit__ = idxLastExp + 1;
         // Exponent digits accumulate in decimal: "e-12" gives 12, which signE then turns into
         // -12.
         while (j < limit__) {
            expo *= 10;
            expo += string.charAt(j++) - 48;  // '0' = 48
         }
         if (signE) {
            expo = -expo;
         }
      }
      // Worked: for "12.5", the digits run from index 0 to 3 and the dot is at 2, so fpLen is 4.
      // expo becomes -(3 - 2) = -1 and fpLen drops to 3. The mantissa below is 125, and 125 * 0.1
      // gives 12.5.
      int fpLen = idxLastDigit + 1 - idxFstDigit;
      if (idxDot >= 0) {
         if (idxDot > idxFstDigit) {
            if (idxDot > idxLastDigit) {
               expo += 0;
            }
            else {
               adaptExpo = -(idxLastDigit - idxDot);
               expo += adaptExpo;
               fpLen -= 1;  // -1 for '.'
            }
         }
         else {
            // When the dot comes before the first digit, every digit is fractional. Worked: ".5"
            // gives fpLen 1, expo -1 and mantissa 5, so the value is 0.5.
            adaptExpo = -fpLen;
            expo += adaptExpo;
         }
      }
      mantisse = 0;
      if (idxLastDigit >= 0) {
         int j = idxFstDigit;
         final int limit_ = idxLastDigit + 1;
         while (j < limit_) {
            // The dot is skipped. Worked: "1.5e3" builds 15 with expo 3 - 1 = 2, giving 1500.
            if (j != idxDot) {
               mantisse *= 10;
               mantisse += string.charAt(j) - 48;  // '0' = 48
            }
            ++j;
         }
      }
      power = 0;
      float value = (float)mantisse;
      if (signM) {
         value = -value;
      }
      if (expo > 0) {
         // Exponents above 10 are split into steps of ten, counted in power, plus a remainder from
         // 1 to 10. Worked: expo 25 becomes power 2 with expo 5, so value is scaled by 1e5 * 1e20.
         if (expo > 10) {
            do {
               expo -= 10;
               ++power;
            }
            while (expo > 10);
            // power is capped at 3, the last index of expoDP, so a larger exponent is scaled by at
            // most 1e30 times the remainder factor, and a message is printed.
            if (power > 3) {  // 3 ~= 38 allowed power
               power = 3;
               System.out.println("Parse float : out of range = " + string.substring(st, en));
            }
            value *= expoSP[expo] * expoDP[power];
         }
         else {
            value *= expoSP[expo];
         }
      }
      else if (expo < 0) {
         // Negative exponents use the same split. Worked: expo -25 becomes power 2 with expo -5,
         // scaling by 1e-5 * 1e-20. power is capped at 4, the last index of expoDN.
         if (expo < -10) {
            do {
               expo += 10;
               ++power;
            }
            while (expo < -10);
            if (power > 4) {  // ~= -45
               power = 4;
               System.out.println("Parse float : out of range = " + string.substring(st, en));
            }
            value *= expoSN[-expo] * expoDN[power];
         }
         else {
            value *= expoSN[-expo];
         }
      }
      return value;
   }  // End of parseFloatFromTrimmedString(String string, int st, int en);
     /**
      * Indexed by the remainder exponent from 0 to 10: entry k is 10 to the power k.
      */
     private final float[] expoSP = {  // singleX10
                        1f, 10f, 100f,  1000f, 10000f, 100000f,
                        1000000f, 10000000f, 100000000f, 1000000000f, 10000000000f};
     /**
      * Indexed by power: entry p is 10 to the power 10p, for p from 0 to 3.
      */
     private final float[] expoDP = {  // doubleX10
                        1f, 10000000000f, 100000000000000000000f,
                        1000000000000000000000000000000f};
     /**
      * Entry k is 10 to the power -k, for remainders from 0 to 10.
      */
     private final float[] expoSN = {
                       1f, 0.1f, 0.01f, 0.001f, 0.0001f, 0.00001f,
                       0.000001f, 0.0000001f, 0.00000001f, 0.000000001f, 0.0000000001f};
     /**
      * Entry p is 10 to the power -10p, for p from 0 to 4.
      */
     private final float[] expoDN = {
                       1f, 1e-10f, 1e-20f, 1e-30f, 1e-40f};

} // End of class Utils
