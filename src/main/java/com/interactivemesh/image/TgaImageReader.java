/*
 * Decodes uncompressed true-color TGA data from either a ByteBuffer or a byte array into an
 * int-backed BufferedImage: 24-bit pixels, or 32-bit pixels with 0 or 8 alpha bits. Each
 * readTgaImage call parses the 18-byte header and the optional Image ID into instance fields. It
 * then skips any color map and, for the supported formats, checks that enough pixel bytes remain.
 * Finally it packs the file's B, G, R (and A) bytes into ints written into the raster, reversing
 * the row order unless descriptor bit 5 is set. The header fields are state shared by readHeader,
 * checkImageData and the decoding methods, and clearHeader returns them to Integer.MIN_VALUE at
 * the end of each read, so one instance handles one image at a time. Other image types and depths
 * yield null.
 */
package com.interactivemesh.image;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * 24- and 32-bits per pixel uncompressed TGA reader.
 * 
 * <p>
 * 画像ランタイムヘッダは 18 byte
 * 
 */
final class TgaImageReader {

    // private フィールドに TGA ファイルの画像情報を保持する

    private int idLength = Integer.MIN_VALUE; // Image ID の length

    /**
     * Every header field starts at the Integer.MIN_VALUE sentinel, and clearHeader() restores it
     * after each read that returns normally, so between reads no field holds data from an earlier
     * file.
     */
    private int colorMapType = Integer.MIN_VALUE; // color map type
                                                  // 0 = No colormap, 1 = colormap

    private int imageType = Integer.MIN_VALUE; // image data type code
                                               // 0 = No image data
                                               // 1 = Uncompressed, color-mapped image
                                               // 2 = Uncompressed, True-color image
                                               // 3 = Uncompressed, Black and White image (grayscale)
                                               // 9 = Run-Length Encoded, color-mapped image
                                               // 10= Run-Length Encoded, True-color image
                                               // 11= Run-Length Encoded, Black and White image
    // 読めるのは 2 (Uncompressed, True-color) のみ。
    // それ以外の場合は getTgaImageFrom() が null を返す

    private int firstEntryIndex = Integer.MIN_VALUE; // color map の最初の entry index - colormap type 1 のとき
    /**
     * Only the color map skip uses these two fields: its byte size is derived from the entry size
     * rounded up to whole bytes, times the entry count.
     */
    private int colorMapLength = Integer.MIN_VALUE; // 全 color map entry 数 - colormap type 1 のとき
    private int colorMapEntrySize = Integer.MIN_VALUE; // color map entry size: bit 数 - colormap type 1 のとき

    /**
     * The origins are read, but they do not change where pixels land. yOrigin appears only in the
     * diagnostic output.
     */
    private int xOrigin = Integer.MIN_VALUE;
    private int yOrigin = Integer.MIN_VALUE;
    /**
     * width * height * (depth / 8) gives the pixel payload length that checkImageData demands.
     */
    private int width = Integer.MIN_VALUE; // 画像の横幅
    private int height = Integer.MIN_VALUE; // 画像の縦幅
    private int depth = Integer.MIN_VALUE; // bits per pixel
    private int descriptor = Integer.MIN_VALUE; // image descriptor byte

    // descriptor byte
    // 0--3  アルファ チャネルの bit 数 (32-bit TGA の場合は 8  = 8-bit alpha )
    // 4, 5  画像の原点の位置 (画像ファイルの標準は 0 : 画像の左下は 0,0)
    // 6,7 スキャン ラインのインタレース

    private int descNumAlphaBits = Integer.MIN_VALUE;
    /**
     * These hold masked values, not 0 or 1; descBit5 is either 0 or 0x20, so tests compare against
     * 0 only. Of the four, only descBit5 changes how pixels are decoded.
     */
    private int descBit4 = Integer.MIN_VALUE;
    private int descBit5 = Integer.MIN_VALUE;
    private int descBit6 = Integer.MIN_VALUE;
    private int descBit7 = Integer.MIN_VALUE;

    /**
     * Package-visible rather than private. It holds the Image ID text only while a read is in
     * progress, because both getTgaImageFrom variants call clearHeader() before returning.
     */
    String imageInfoString = null; // idLength > 0 の場合の Image ID field
                                   // ここで定義してもマルチ スレッド対応にはならない

    
    private void readHeader(ByteBuffer buffer) throws IOException {

        // Reads from the buffer's current position. Bytes are masked with 0xFF and shorts with
        // 0xFFFF so all values are unsigned; a width stored as 0x8000 becomes 32768, not -32768.
        // getShort() follows the buffer's byte order, and TGA fields are little-endian, so the
        // buffer must be set to ByteOrder.LITTLE_ENDIAN for width and height to come out right.
        idLength = buffer.get() & 0xFF;
        colorMapType = buffer.get() & 0xFF;
        imageType = buffer.get() & 0xFF;

        // Color Map Specification
        firstEntryIndex = buffer.getShort() & 0xFFFF;
        colorMapLength = buffer.getShort() & 0xFFFF;
        colorMapEntrySize = buffer.get() & 0xFF;

        // Image Specification
        xOrigin = buffer.getShort() & 0xFFFF;
        yOrigin = buffer.getShort() & 0xFFFF;
        width = buffer.getShort() & 0xFFFF;
        height = buffer.getShort() & 0xFFFF;
        depth = buffer.get() & 0xFF;
        descriptor = buffer.get() & 0xFF;

        // The low nibble gives the alpha depth, 0 to 15. For example, descriptor 0x28 gives
        // descNumAlphaBits 8, descBit5 0x20 and descBit4 0, which is a top-down 32-bit image with
        // 8-bit alpha.
        descNumAlphaBits = descriptor & 0x0F;
        descBit4 = descriptor & 0x10;
        descBit5 = descriptor & 0x20;
        descBit6 = descriptor & 0x40;
        descBit7 = descriptor & 0x80;

        // Image ID field - 自由形式のデータだが、ここでは文字列と仮定する

        imageInfoString = null;
        // With idLength 0 nothing is consumed here, and the buffer already sits at the color map
        // or the pixel data.
        if (idLength > 0) {

            // limit を一時的に書き換え、 String を作った後は limit は直す
            int buffLimit = buffer.limit();
            // Capping the limit at position + idLength makes decode() consume exactly the ID
            // bytes. Its position then ends just past the field, where the color map or pixels
            // begin.
            buffer.limit(buffer.position() + idLength);

            // ASCII または Latin 1 だと 1 Byte / unicode char
            Charset charset = Charset.forName("ISO-8859-1");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = decoder.decode(buffer);
            
            // clear() puts the decoded chars' position back at 0 with the limit at capacity so
            // they can be taken from the start. A heap buffer hands over its backing array; a
            // direct one is copied out with get().
            charBuffer.clear();
            char[] chars = (char[]) null;
            if (charBuffer.isDirect()) {
                chars = new char[charBuffer.limit()];
                charBuffer.get(chars);
            } else {
                chars = charBuffer.array();
            }
            
            imageInfoString = new String(chars);

            // Restoring the saved limit is required, otherwise the color map skip and every pixel
            // read would stop at the end of the ID field and fail.
            buffer.limit(buffLimit);
        } // if idLength > 0

    } // readHeader(ByteBuffer)
    
    
    /**
     * Byte-array form of the header parse. It always starts at index 0 and returns the index just
     * past the header and Image ID, which is 18 + idLength; for a five-byte ID it returns 23, the
     * offset of the color map or pixel data.
     */
    private int readHeader(byte[] buffer, int limit) throws IOException {

        int pos = 0;

        idLength = buffer[pos++] & 0xFF;
        colorMapType = buffer[pos++] & 0xFF;
        imageType = buffer[pos++] & 0xFF;

        // Color Map Specification
        firstEntryIndex = ((buffer[pos++] & 0xFF) << 0 | (buffer[pos++] & 0xFF) << 8) & 0xFFFF;
        colorMapLength = ((buffer[pos++] & 0xFF) << 0 | (buffer[pos++] & 0xFF) << 8) & 0xFFFF;
        colorMapEntrySize = buffer[pos++] & 0xFF;

        // Image Specification
        xOrigin = ((buffer[pos++] & 0xFF) << 0 | (buffer[pos++] & 0xFF) << 8) & 0xFFFF;
        yOrigin = ((buffer[pos++] & 0xFF) << 0 | (buffer[pos++] & 0xFF) << 8) & 0xFFFF;
        // Each 16-bit field is built low byte first (little-endian). For example, the bytes 0x80
        // 0x02 give 0x0280 = 640.
        width = ((buffer[pos++] & 0xFF) << 0 | (buffer[pos++] & 0xFF) << 8) & 0xFFFF;
        height = ((buffer[pos++] & 0xFF) << 0 | (buffer[pos++] & 0xFF) << 8) & 0xFFFF;
        depth = buffer[pos++] & 0xFF;
        descriptor = buffer[pos++] & 0xFF;

        // Same descriptor split as the ByteBuffer path, so both entry points give the same header
        // fields.
        descNumAlphaBits = descriptor & 0x0F;
        descBit4 = descriptor & 0x10;
        descBit5 = descriptor & 0x20;
        descBit6 = descriptor & 0x40;
        descBit7 = descriptor & 0x80;

        imageInfoString = null;
        if (idLength > 0) {
            // new String(byte[], int, int) decodes with the platform default charset, unlike the
            // ISO-8859-1 decoder of the ByteBuffer path. Advancing pos past the ID keeps the
            // following offsets correct.
            imageInfoString = new String(buffer, pos, idLength);
            pos += idLength;
        }

        return pos;
        
    } // readHeader(limit)

    
    /**
     * Computes in long so that even 65535 x 65535 x 4 cannot overflow. For example, 640 x 480 at
     * depth 24 needs 640 * 480 * 3 = 921600 bytes, and anything less throws. depth / 8 is integer
     * division, which is exact for 24 and 32, the only depths it is called for.
     */
    private void checkImageData(long available) throws IOException {

        long required = (long) width * height * (depth / 8);
        if (required > available) {
            // The throw bypasses the clearHeader() call at the end of getTgaImageFrom, so the
            // sentinels are restored here first.
            clearHeader();
            throw new IOException("TGA image data too short : required / available = " +
                                  required + " / " + available);
        }

    }


    /**
     * Sets every header field back to the sentinel and drops the ID text. It is called on each
     * normal return of both decoders and before checkImageData throws.
     */
    private void clearHeader() {
        
        idLength = Integer.MIN_VALUE;
        colorMapType = Integer.MIN_VALUE;
        imageType = Integer.MIN_VALUE;
        firstEntryIndex = Integer.MIN_VALUE;
        colorMapLength = Integer.MIN_VALUE;
        colorMapEntrySize = Integer.MIN_VALUE;
        xOrigin = Integer.MIN_VALUE;
        yOrigin = Integer.MIN_VALUE;
        width = Integer.MIN_VALUE;
        height = Integer.MIN_VALUE;
        depth = Integer.MIN_VALUE;
        descriptor = Integer.MIN_VALUE;
        descNumAlphaBits = Integer.MIN_VALUE;
        descBit4 = Integer.MIN_VALUE;
        descBit5 = Integer.MIN_VALUE;
        descBit6 = Integer.MIN_VALUE;
        descBit7 = Integer.MIN_VALUE;
        imageInfoString = null;
        
    }

  
    /**
     * Reads one TGA file starting at the buffer's current position and advances that position as
     * bytes are consumed. It returns null for image type 0 and for unsupported type or depth
     * combinations.
     */
    BufferedImage readTgaImage(ByteBuffer buffer) throws IOException {
        return getTgaImageFrom(buffer);
    }

    
    /**
     * The TGA file must start at index 0. limit, together with buffer.length, bounds the bytes
     * counted as available when the pixel payload is checked.
     */
    BufferedImage readTgaImage(byte[] buffer, int limit) throws IOException {
        return getTgaImageFrom(buffer, limit);
    }

    
    /**
     * pos is a local cursor that carries the read index from the header, through the color map
     * skip, into the pixel loops. Each call restarts at index 0 whatever the previous call
     * consumed.
     */
    private BufferedImage getTgaImageFrom(byte[] buffer, int limit) throws IOException {

        int pos = readHeader(buffer, limit);

        // Color Map Data --- スキップ (entry size は bit 数なので byte 数に変換)
        int colorMapSize = 0;
        if (colorMapType > 0) {
            // For example, 24-bit entries with 256 entries take 3 * 256 = 768 bytes, and 15-bit
            // entries round up to 2 bytes each.
            colorMapSize = ((colorMapEntrySize + 7) / 8) * colorMapLength;
            pos += colorMapSize;
        }

        // --- Image Data
        BufferedImage bImage = null;
        int bImageType = Integer.MIN_VALUE; // 後で変更する
        ColorModel colorModelOut = null;
        WritableRaster wRasterOut = null;
        int[] intArray = null;
        // This count is used only by the top-down loops, where raster index and file pixel order
        // coincide.
        int numPixels = width * height;

        // The condition matches exactly the combinations decoded below, so files that end up null
        // are never measured. Math.min keeps the available count inside the array even when limit
        // exceeds its length.
        if (imageType == 2 &&
            (depth == 24 || (depth == 32 && (descNumAlphaBits == 0 || descNumAlphaBits == 8)))) {
            checkImageData((long) Math.min(limit, buffer.length) - pos);
        }

        if (imageType == 2) { // true-color only

            // 高速化のため int[] を WritableRaster の buffer として
            // Image を 1 回だけ作る
            // (そのために ColorModel を作る必要がある)

            if (depth == 24 || (depth == 32 && descNumAlphaBits == 0)) {

                // TYPE_INT_RGB

                bImageType = BufferedImage.TYPE_INT_RGB;
                // The masks place red in bits 16-23, green in 8-15 and blue in 0-7, with no alpha
                // mask in a 24-bit pixel. The 0xFF000000 OR-ed into each pixel below therefore has
                // no effect on colors.
                colorModelOut =
                        new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                             24,
                                             0x00FF0000, 0x0000FF00, 0x000000FF, 0x00000000,
                                             false, // isAlphaPreMultiplied = false
                                             DataBuffer.TYPE_INT);

                // Header values are echoed to standard output on every RGB decode from a byte
                // array.
                System.out.println("TGA byte[] depth / alpha / width / height / yOrigin = " +
                                                                                              depth +
                                                                                              " / " +
                                                                                              descNumAlphaBits +
                                                                                              " / " +
                                                                                              width +
                                                                                              " / " +
                                                                                              height +
                                                                                              " / " +
                                                                                              yOrigin);

                // For this DirectColorModel, createCompatibleWritableRaster yields an int-backed
                // raster, which the cast relies on. getData() returns that raster's array, so the
                // loops below fill the image's pixels in place.
                wRasterOut = colorModelOut.createCompatibleWritableRaster(width, height);
                DataBufferInt intBuffer = (DataBufferInt) wRasterOut.getDataBuffer();
                intArray = intBuffer.getData();

                // Note: BGR の順番

                if (depth == 24) {

                    // With descriptor bit 5 clear, the first row in the file is stored as the bottom
                    // raster row. For height 4 it lands at index 3 * width, and the next row at 2 *
                    // width.
                    if (descBit5 == 0) { // TGA 画像ファイルの標準方式と同じ (左下は 0,0) -- 行を逆順に格納

                        int k = 0;

                        for (int i = height - 1; i >= 0; i--) {

                            // k starts at the beginning of raster row i and moves left to right;
                            // only bit 5 changes the row order, so columns are never mirrored.
                            k = i * width;

                            for (int j = 0; j < width; j++) {
                                // Java evaluates operands left to right, so the three pos++ reads
                                // take B, G and R in file order. Because & binds tighter than |,
                                // each byte is masked before being merged. For example, the bytes
                                // 0x10 0x20 0x30 give 0xFF302010: red 0x30, green 0x20, blue 0x10.
                                intArray[k++] = 0xFF000000 | buffer[pos++] & 0x000000FF |
                                                (buffer[pos++] & 0x000000FF) << 8 |
                                                (buffer[pos++] & 0x000000FF) << 16;
                            }

                        }

                    } else { // flip が不要な場合

                        // In a top-down file the raster index equals the pixel's order in the
                        // file, so a single flat loop over width * height pixels fills the array.
                        for (int i = 0; i < numPixels; i++) {
                            intArray[i] = 0xFF000000 | buffer[pos++] & 0x000000FF |
                                          (buffer[pos++] & 0x000000FF) << 8 |
                                          (buffer[pos++] & 0x000000FF) << 16;
                        }

                    } // if descBit5 が "0" の場合 / 0 以外の場合

                } else { // depth == 32 && NumAlphaBits == 0 --- TGA 24 と同じ色の詰め方

                    if (descBit5 == 0) { // TGA 画像ファイルの標準方式と同じ (左下は 0,0) -- 行を逆順に格納

                        // The descriptor declares no alpha here, so the fourth byte of each pixel
                        // is read past and alpha stays forced to 0xFF as in the 24-bit path.
                        int k = 0;
                        for (int i = height - 1; i >= 0; i--) {
                            k = i * width;
                            for (int j = 0; j < width; j++) {
                                intArray[k++] = 0xFF000000 | buffer[pos++] & 0x000000FF |
                                                (buffer[pos++] & 0x000000FF) << 8 |
                                                (buffer[pos++] & 0x000000FF) << 16;
                                pos++; // 4th byte はスキップ
                            }
                        }

                    } else { // flip が不要な場合

                        for (int i = 0; i < numPixels; i++) {
                            intArray[i] = 0xFF000000 | buffer[pos++] & 0x000000FF |
                                          (buffer[pos++] & 0x000000FF) << 8 |
                                          (buffer[pos++] & 0x000000FF) << 16;
                            pos++; // 4th byte はスキップ
                        }

                    }

                } // if Img Type 24 or 32x0

                // false declares the raster not premultiplied, matching the color model, and null
                // means the image has no properties.
                bImage = new BufferedImage(colorModelOut, wRasterOut, false, null);

            } else if (depth == 32 && descNumAlphaBits == 8) {

                // pixel length is 4 bytes -- B:G:R:A の順

                bImageType = BufferedImage.TYPE_INT_ARGB;
                // Same channel masks as the RGB case plus alpha in bits 24-31, not premultiplied,
                // so the file's straight alpha values are kept as stored.
                colorModelOut =
                        new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                             32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000,
                                             false, // isAlphaPreMultiplied = false
                                             DataBuffer.TYPE_INT);

                System.out.println("TGA byte[] depth / alpha / width / height / yOrigin = " +
                                                                                              depth +
                                                                                              " / " +
                                                                                              descNumAlphaBits +
                                                                                              " / " +
                                                                                              width +
                                                                                              " / " +
                                                                                              height +
                                                                                              " / " +
                                                                                              yOrigin);

                wRasterOut = colorModelOut.createCompatibleWritableRaster(width, height);
                DataBufferInt intBuffer = (DataBufferInt) wRasterOut.getDataBuffer();
                intArray = intBuffer.getData();

                if (descBit5 == 0) { // TGA 画像ファイルの標準方式と同じ (左下は 0,0) -- 行を逆順に格納

                    int k = 0;
                    for (int i = height - 1; i >= 0; i--) {
                        k = i * width;
                        for (int j = 0; j < width; j++) {
                            // BGR + alpha 8 の順
                            intArray[k++] = buffer[pos++] & 0x000000FF |
                                            (buffer[pos++] & 0x000000FF) << 8 |
                                            (buffer[pos++] & 0x000000FF) << 16 |
                                            (buffer[pos++] & 0x000000FF) << 24;
                        }
                    }

                } else { // flip が不要な場合

                    for (int i = 0; i < numPixels; i++) {
                        intArray[i] = buffer[pos++] & 0x000000FF |
                                      (buffer[pos++] & 0x000000FF) << 8 |
                                      (buffer[pos++] & 0x000000FF) << 16 |
                                      (buffer[pos++] & 0x000000FF) << 24;
                    }

                }

                bImage = new BufferedImage(colorModelOut, wRasterOut, false, null);

            } else { // Depth 16 などは読まない - e.g. ( depth == 32 && descNumAlphaBits != 8 )

                // Other depths, and 32-bit pixels whose alpha count is neither 0 nor 8, return
                // null; the payload check was skipped for these.
                System.out.println("TGA byte[] not read  depth / descNumAlphaBits = " +
                                   depth +
                                   " / " +
                                   descNumAlphaBits);
                bImage = null;

            } // if depths

        } else if (imageType == 0) { // no image data

            // A file without image data returns null quietly, with no diagnostic line.
            bImage = null;

        } else {

            // Every type code other than 0 and 2 ends here, including values outside the codes
            // listed with the field.
            System.out.println("TGA byte[] not read  imageType = " + imageType);
            bImage = null;

        } // if imageTypes

        // Runs on every normal return, including the null results, so the next read begins from
        // the sentinels; the returned image no longer depends on these fields.
        clearHeader();

        return bImage;

    } // getTgaImageFrom(byte[] , limit )

    
    /**
     * Same decoding as the byte-array version, but every read goes through the buffer's relative
     * get(), so its position is the cursor. After a decoded image it ends just past the last
     * pixel.
     */
    private BufferedImage getTgaImageFrom(ByteBuffer buffer) throws IOException {

        readHeader(buffer);

        // Color Map Data --- スキップ (entry size は bit 数なので byte 数に変換)
        int colorMapSize = 0;
        if (colorMapType > 0) {
            colorMapSize = ((colorMapEntrySize + 7) / 8) * colorMapLength;
            // position(int) throws IllegalArgumentException when the color map would extend past
            // the limit, so an overlong map fails before the length check.
            buffer.position(buffer.position() + colorMapSize);
        }

        // --- Image Data
        BufferedImage bImage = null;
        int bImageType = Integer.MIN_VALUE; // 後で変更する
        ColorModel colorModelOut = null;
        WritableRaster wRasterOut = null;
        int[] intArray = null;
        int numPixels = width * height;

        if (imageType == 2 &&
            (depth == 24 || (depth == 32 && (descNumAlphaBits == 0 || descNumAlphaBits == 8)))) {
            // At this point remaining() counts only what follows the header, ID and color map,
            // which is the pixel payload.
            checkImageData(buffer.remaining());
        }

        if (imageType == 2) { // true-color only

            // 高速化のため int[] を WritableRaster の buffer として
            // Image を 1 回だけ作る
            // (そのために ColorModel を作る必要がある)

            if (depth == 24 || (depth == 32 && descNumAlphaBits == 0)) {

                // TYPE_INT_RGB

                bImageType = BufferedImage.TYPE_INT_RGB;
                colorModelOut =
                        new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                             24,
                                             0x00FF0000, 0x0000FF00, 0x000000FF, 0x00000000,
                                             false, // isAlphaPreMultiplied = false
                                             DataBuffer.TYPE_INT);

                // Same diagnostic line as the byte-array path, tagged ByteBuffer.
                System.out.println("TGA ByteBuffer depth / alpha / width / height / yOrigin = " +
                                                                                                  depth +
                                                                                                  " / " +
                                                                                                  descNumAlphaBits +
                                                                                                  " / " +
                                                                                                  width +
                                                                                                  " / " +
                                                                                                  height +
                                                                                                  " / " +
                                                                                                  yOrigin);

                // As in the byte-array path, intArray is the raster's own storage, so each pixel
                // is written once and there is no later copy.
                wRasterOut = colorModelOut.createCompatibleWritableRaster(width, height);
                DataBufferInt intBuffer = (DataBufferInt) wRasterOut.getDataBuffer();
                intArray = intBuffer.getData();

                // Note: BGR の順番

                if (depth == 24) {

                    // For a bottom-up file the first pixels read land in raster row height - 1;
                    // with height 3 they start at index 2 * width.
                    if (descBit5 == 0) { // TGA 画像ファイルの標準方式と同じ (左下は 0,0) -- 行を逆順に格納

                        int k = 0;

                        for (int i = height - 1; i >= 0; i--) {

                            k = i * width;

                            for (int j = 0; j < width; j++) {
                                // The three get() calls inside one expression run left to right,
                                // consuming B, G and R in file order, the same packing as the
                                // byte-array path.
                                intArray[k++] = 0xFF000000 | buffer.get() & 0x000000FF |
                                                (buffer.get() & 0x000000FF) << 8 |
                                                (buffer.get() & 0x000000FF) << 16;
                            }

                        }

                    } else { // flip が不要な場合

                        for (int i = 0; i < numPixels; i++) {
                            intArray[i] = 0xFF000000 | buffer.get() & 0x000000FF |
                                          (buffer.get() & 0x000000FF) << 8 |
                                          (buffer.get() & 0x000000FF) << 16;
                        }

                    } // if descBit5 が "0" の場合 / 0 以外の場合

                } else { // depth == 32 && NumAlphaBits == 0 --- TGA 24 と同じ色の詰め方

                    if (descBit5 == 0) { // TGA 画像ファイルの標準方式と同じ (左下は 0,0) -- 行を逆順に格納

                        int k = 0;
                        for (int i = height - 1; i >= 0; i--) {
                            k = i * width;
                            for (int j = 0; j < width; j++) {
                                // Packs like the 24-bit loop, then discards the fourth byte so the
                                // next pixel starts on a four-byte boundary.
                                intArray[k++] = 0xFF000000 | buffer.get() & 0x000000FF |
                                                (buffer.get() & 0x000000FF) << 8 |
                                                (buffer.get() & 0x000000FF) << 16;
                                buffer.get(); // 4th byte はスキップ
                            }
                        }

                    } else { // flip が不要な場合

                        for (int i = 0; i < numPixels; i++) {
                            intArray[i] = 0xFF000000 | buffer.get() & 0x000000FF |
                                          (buffer.get() & 0x000000FF) << 8 |
                                          (buffer.get() & 0x000000FF) << 16;
                            buffer.get(); // 4th byte はスキップ
                        }

                    }

                } // if Img Type 24 or 32x0

                bImage = new BufferedImage(colorModelOut, wRasterOut, false, null);

            } else if (depth == 32 && descNumAlphaBits == 8) {

                // pixel length is 4 bytes -- B:G:R:A の順

                bImageType = BufferedImage.TYPE_INT_ARGB;
                colorModelOut =
                        new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                             32, 0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000,
                                             false, // isAlphaPreMultiplied = false
                                             DataBuffer.TYPE_INT);

                System.out.println("TGA ByteBuffer depth / alpha / width / height / yOrigin = " +
                                                                                                  depth +
                                                                                                  " / " +
                                                                                                  descNumAlphaBits +
                                                                                                  " / " +
                                                                                                  width +
                                                                                                  " / " +
                                                                                                  height +
                                                                                                  " / " +
                                                                                                  yOrigin);

                wRasterOut = colorModelOut.createCompatibleWritableRaster(width, height);
                DataBufferInt intBuffer = (DataBufferInt) wRasterOut.getDataBuffer();
                intArray = intBuffer.getData();

                // Bottom-up rows are reversed here as well, four bytes per pixel with alpha last.
                if (descBit5 == 0) { // TGA 画像ファイルの標準方式と同じ (左下は 0,0) -- 行を逆順に格納

                    int k = 0;
                    for (int i = height - 1; i >= 0; i--) {
                        k = i * width;
                        for (int j = 0; j < width; j++) {
                            // BGR + alpha 8 の順
                            intArray[k++] = buffer.get() & 0x000000FF |
                                            (buffer.get() & 0x000000FF) << 8 |
                                            (buffer.get() & 0x000000FF) << 16 |
                                            (buffer.get() & 0x000000FF) << 24;
                        }
                    }

                } else { // flip が不要な場合

                    for (int i = 0; i < numPixels; i++) {
                        intArray[i] = buffer.get() & 0x000000FF |
                                      (buffer.get() & 0x000000FF) << 8 |
                                      (buffer.get() & 0x000000FF) << 16 |
                                      (buffer.get() & 0x000000FF) << 24;
                    }

                }

                bImage = new BufferedImage(colorModelOut, wRasterOut, false, null);

            } else { // Depth 16 などは読まない - e.g. ( depth == 32 && descNumAlphaBits != 8 )

                // Unsupported true-color depths leave the buffer positioned just after the color
                // map.
                System.out.println("TGA ByteBuffer not read  depth / descNumAlphaBits = " +
                                   depth +
                                   " / " +
                                   descNumAlphaBits);
                bImage = null;

            } // if depths

        } else if (imageType == 0) { // no image data

            bImage = null;

        } else {

            System.out.println("TGA ByteBuffer not read  imageType = " + imageType);
            bImage = null;

        } // if imageTypes

        // Resets the shared header state before the image or null is handed back.
        clearHeader();

        return bImage;

    } // getTgaImageFrom(ByteBuffer)

}
