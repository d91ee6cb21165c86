/*
 * File helpers: delete a file, check whether it exists, read a whole file as text, write or append
 * bytes, and compress a bitmap to JPEG of about 32 KB or less. readFile and writeBytes catch
 * exceptions and return an empty string or false instead. deleteFileByPath goes through toFile,
 * which turns a null or all-whitespace path into null, so the result is false.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;

public class FileUtils {

    static {
        String rootDirName = "Android/data/"+AppUtils.getPackageName();
    }

    /**
     * Returns true when the file never existed or was deleted. A directory returns false and is
     * left in place.
     */
    public static boolean deleteFile(final File file) {
        if (file == null)
            return false;

        // 如果文件不存在, 也算删除成功
        if (!file.exists())
            return true;

        // 如果删除失败也算失败
        if (!file.isFile() || !file.delete())
            return false;

        // 删除成功
        return true;
    }

    /**
     * Any exception while checking counts as not existing. For example, new File(null) throws, so
     * a null path gives false.
     */
    public static boolean fileExists(String path) {
        LogUtils.debug("fileIsExists -- strFile:" + path);

        try {
            File f = new File(path);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static File toFile(final String filePath) {
        return isBlank(filePath) ? null : new File(filePath);
    }

    public static boolean deleteFileByPath(final String filePath) {
        return deleteFile(toFile(filePath));
    }

    /**
     * Example: null, "" and "  \t" are blank, while " a " is not.
     */
    public static boolean isBlank(final String str) {
        if (str == null) {
            return true;
        }

        final int length = str.length();
        for (int i = 0; i < length; i++) {
            if (Character.isWhitespace(str.charAt(i)) == false) {
                return false;
            }
        }

        return true;
    }

    public static String readFile(Context context, String strFilePath) {
        // This is returned when opening or reading the file fails.
        String content = "";
        try {
            // 打开文件
            File file = new File(strFilePath);
            FileInputStream instream = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            for (int len = 0; (len = instream.read(buffer)) > 0;) {
                // Collects the bytes; the whole is decoded once with the default charset below.
                builder.write(buffer, 0, len);
            }
            instream.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    public static boolean writeFile(String content, String fileName, boolean append) {
        // getBytes() encodes with the platform's default charset.
        return writeBytes(content.getBytes(), fileName, append);
    }

    public static boolean writeBytes(byte[] content, String fileName, boolean append) {
        boolean result = false;
        RandomAccessFile raFile = null;
        File file = new File(fileName);

        try {
            // With append false, an existing file is deleted and recreated so the write starts
            // empty. With append true, the seek below puts the new bytes after the old content.
            if (file.exists()) {
                if (!append) {
                    file.delete();
                    file.createNewFile();
                }
            } else {
                file.createNewFile();
            }

            // If the file can't be written, the method returns false without throwing.
            if (file.canWrite()) {
                raFile = new RandomAccessFile(file, "rw");
                // Seeking to the length appends. After a recreate the length is 0, so the write
                // starts at the beginning.
                raFile.seek(raFile.length());
                raFile.write(content);
                result = true;
            }
        } catch (Exception e) {
            result = false;
            LogUtils.logException(e);
        } finally {
            IoUtils.closeQuietly(raFile);
        }

        return result;
    }

    /**
     * 图片压缩
     */
    public static byte[] compressBitmap(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Example: if the JPEG at quality 100 is 80 KB, it is re-encoded at 90, 80 and so on until
        // its integer KB count is at most 32, meaning under 33 KB. The loop stops after quality 0
        // even if the data is still larger.
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        int size;
        // 循环判断如果压缩后图片是否大于32kb,大于继续压缩,质量最低到0
        while (baos.toByteArray().length / 1024 > 32 && quality > 0){
            // 重置baos即清空baos,重置压缩大小
            baos.reset();
            quality-=10;
            // 这里压缩options%，把压缩后的数据存放到baos中
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        size = baos.toByteArray().length/1024;
        //把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        //把ByteArrayInputStream数据生成图片
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        int length = bitmap.getByteCount()/1024;
        return baos.toByteArray();
    }

}
