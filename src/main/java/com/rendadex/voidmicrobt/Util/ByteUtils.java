/*
 * Static helpers that convert between hex text and bytes, compress and decompress byte arrays with
 * gzip and zip, cut a long text buffer into fixed-size compressed chunks, and check dotted IPv4
 * strings. The methods share no state and can be called in any order. gZip is undone by
 * decompressGZip, and zipCompress by unzipByteArray. gCode2gzipList pairs each chunk with its
 * uncompressed character count in a list the caller supplies.
 */
package com.rendadex.voidmicrobt.Util;

import com.rendadex.potracelib.PotraceClass;
import com.rendadex.voidmicrobt.Auxiliary.VMDefaultParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ByteUtils {
    /**
     * hex字符串转byte数组
     *
     * @param strValue 待转字符串
     * @return 转换结果
     */
    public static byte[] hexStringToBytes(String strValue) {
        // Null or empty input yields null rather than an empty array.
        if (strValue == null || strValue.equals("")) {
            return null;
        }

        // Upper-casing lets lowercase digits such as "ff" match the uppercase table in charToByte.
        strValue = strValue.toUpperCase();

        // Each output byte takes two characters, so an odd trailing character is dropped: "ABC"
        // gives one byte, 0xAB.
        int length = strValue.length() / 2;
        char[] hexChars = strValue.toCharArray();
        byte[] bytesValue = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The first character of each pair becomes the high nibble: "3F" gives 3 << 4 | 15 =
            // 0x3F.
            bytesValue[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }

        return bytesValue;
    }


    /**
     * byte数组转hex字符串
     *
     * @param valueBytes 待转byte数组
     * @return 转换结果
     */
    public static String bytesToHexString(byte[] valueBytes) {
        String value = "";
        StringBuilder str = new StringBuilder(value);
        if (valueBytes == null || valueBytes.length <= 0) {
            return null;
        }

        for (int i = 0; i < valueBytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
            // "ffffffff"; output is lowercase.
            String strTemp = Integer.toHexString(valueBytes[i] & 0xFF);
            // Values below 16 give a single digit and get a leading zero, so 10 becomes "0a".
            if (strTemp.length() < 2) {
                str.append(0);
            }
            str.append(strTemp);
        }

        return str.toString();
    }

    private static byte charToByte(char value) {
        // The digit's position in the table is its value, 0 to 15.
        return (byte) "0123456789ABCDEF".indexOf(value);
    }


    //使用gzip进行压缩
    public static byte[] gZip(byte[] data) {
        byte[] b = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            byte[] buffer = new byte[4096];
            int index;
            while ((index = in.read(buffer, 0, buffer.length)) > 0) { //数据输入完成标志
                gzip.write(buffer, 0, index);
            }
            // Closing the gzip stream writes the trailer before the bytes are taken from bos; an
            // exception before that is printed and null is returned.
            gzip.close();
            in.close();
            b = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }


    /**
     * Splits the buffer into pieces of MaxSingleArchiveSize characters, compresses each with
     * PotraceClass.MiniZCompress, and appends each piece's character count to gzipLength in the
     * same order. With a length of 2500 and a limit of 1000, the loop takes 0-1000 and 1000-2000,
     * and the tail step takes 2000-2500, giving lengths 1000, 1000 and 500. An empty buffer yields
     * an empty list.
     */
    public static List<byte[]> gCode2gzipList(StringBuilder strBuffer, List<Integer> gzipLength) {
        int lastPosition = 0;
        List<byte[]> gzipList = new ArrayList<>();
        int zipLimit = VMDefaultParameters.MaxSingleArchiveSize;
        //分割gcode
        for (int index = 0; index + zipLimit < strBuffer.length(); index = index + zipLimit) {
            gzipList.add(PotraceClass.MiniZCompress(strBuffer.substring(index, index + zipLimit).getBytes()));
            gzipLength.add(zipLimit);
            lastPosition = index + zipLimit;
        }
        if (lastPosition < strBuffer.length()) {
            gzipList.add(PotraceClass.MiniZCompress(strBuffer.substring(lastPosition, strBuffer.length()).getBytes()));
            gzipLength.add(strBuffer.length() - lastPosition);//gcode长度
        }
        return gzipList;
    }

    public static byte[] decompressGZip(byte[] data) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int num = -1;
        while ((num = gzip.read(buf, 0, buf.length)) > 0) {
            bos.write(buf, 0, num);
        }
        gzip.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * @param data 存放ZipEntry的字节数组
     * @return 压缩后的字节数组
     * @throws IOException
     */
    public static byte[] zipCompress(byte[] data) throws IOException {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(byteOutputStream);
        ZipEntry entry = new ZipEntry("data");
        zipOutputStream.putNextEntry(entry);
        zipOutputStream.write(data, 0, data.length);
        zipOutputStream.closeEntry();
        zipOutputStream.close();
        return byteOutputStream.toByteArray();
    }

    /**
     * @param data 存放Zip文件的字节数组
     * @return 解压后的字节数组
     * @throws IOException
     */
    public static byte[] unzipByteArray(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The contents of every entry are concatenated into one array, with no separator and the
        // entry names ignored.
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(data))) {
            // 遍历所有entry
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                byte[] buf = new byte[1024];
                int num = -1;
                while ((num = zipInputStream.read(buf, 0, buf.length)) > 0) {
                    bos.write(buf, 0, num);
                }
                entry = zipInputStream.getNextEntry();
            }
            bos.flush();
        }
        return bos.toByteArray();
    }

    public static boolean stringIsIP(String ip) {
        if (ip == null) {
            return false;
        }
        String ip_regex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])" +
                "\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";  // ip基本规则
        Pattern compile = Pattern.compile(ip_regex);
        Matcher matcher = compile.matcher(ip);
        return matcher.matches();
    }
}
