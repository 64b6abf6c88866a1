/*
 * Writes the files at the given paths into one zip archive, stored with deflate level 0, and names
 * each entry by an MD5 hash rather than by its path. For .dat, .wav and .mp3 files, the entry name
 * is the MD5 of the file's base name plus its extension. A .dat file is first renamed to
 * amemset.dat in the task data directory and read from there. Every other file is named by the MD5
 * of its contents plus its extension, so a second file with the same bytes and extension is
 * skipped. The constructor only stores the inputs, and zipFiles() does all the work.
 */
package com.beldeza.Utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compressor {

    private static final int BUFFER_SIZE = 2048;

    private final List<String> zipFiles;
    private final String zipFilename;
    private Context context;

    /**
     * @param files    List of files' path to compress
     * @param filename Path to zip file output
     */
    public Compressor(Context context, String filename, List<String> files) {
        this.context = context;
        zipFilename = filename;
        zipFiles = files;
    }

    /**
     * Hex-encodes the file's MD5 digest two lowercase digits per byte. Adding 0x100 makes every
     * value three hex digits long, and substring(1) drops the leading 1. For example, byte 0x0a
     * gives 266, which is "10a", which becomes "0a".
     */
    private static String getMD5Checksum(String filename)
            throws IOException, NoSuchAlgorithmException {
        byte[] b = Compressor.createChecksum(filename);
        String result = "";
        for (byte aB : b) {
            result += Integer.toString(
                    (aB & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    private static byte[] createChecksum(String filename)
            throws IOException, NoSuchAlgorithmException {
        InputStream fis = new FileInputStream(filename);

        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        // read may return 0 without reaching the end, so only positive counts are hashed, and the
        // loop stops only at -1.
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        fis.close();
        return complete.digest();
    }

    /**
     * Uses the same zero-padded hex encoding as getMD5Checksum: byte -1 gives 255 + 256 = 511,
     * which is "1ff", which becomes "ff".
     */
    public static String getHexString(byte[] b) {
        String result = "";
        for (byte aB : b) {
            result +=
                    Integer.toString((aB & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    /**
     * Hashes the string's bytes in the platform default charset. If the digest can't be created,
     * the exception is swallowed and null is returned.
     */
    private static String getMD5FromString(String text) {

        String hashStr = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(text.getBytes());
            hashStr = "";
            for (byte aMessageDigest : messageDigest) {
                hashStr += Integer.toString(
                        (aMessageDigest & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Exception ignore) {

        }
        return hashStr;
    }

    public void zipFiles() throws IOException, NoSuchAlgorithmException {
        FileOutputStream dest = new FileOutputStream(zipFilename);
        ZipOutputStream outZip = new ZipOutputStream(new BufferedOutputStream(dest));
        BufferedInputStream input;
        List<String> fileHashWithExtList = new ArrayList<String>();

        // Level 0 makes deflate copy the bytes without shrinking them.
        outZip.setLevel(Deflater.NO_COMPRESSION);

        byte data[] = new byte[BUFFER_SIZE];
        for (String zipFile : zipFiles) {
            FileInputStream fileInput = new FileInputStream(zipFile);
            input = new BufferedInputStream(fileInput, BUFFER_SIZE);

            // Takes the part after the last '/'. When there is no '/', lastIndexOf gives -1, so
            // the whole string is kept. For "/x/rec.wav" the results are "rec.wav", "rec" and
            // ".wav".
            String filename = zipFile.substring(zipFile.lastIndexOf('/') + 1);
            // The name must contain a '.'. Otherwise lastIndexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            String filenameWithoutExt = filename.substring(filename.lastIndexOf('/') + 1, filename.lastIndexOf('.'));
            String filenameExt = filename.substring(filename.lastIndexOf('.'));

            Logger.i("--" + zipFile);

            if (zipFile.endsWith(".dat") || zipFile.endsWith(".wav") || zipFile.endsWith(".mp3")) {

                // The first stream was opened on the old path, so it is closed and a new one is
                // opened on the renamed file. The entry name is then built from "amemset", not
                // from the original name.
                if (zipFile.endsWith(".dat")) {
                    File amemset = new File(zipFile);
                    amemset.renameTo(new File(StorageUtils.getTaskDataDirectory(context), "amemset.dat"));
                    zipFile = new File(StorageUtils.getTaskDataDirectory(context), "amemset.dat").getPath();
                    input.close();
                    FileInputStream dataInput = new FileInputStream(zipFile);
                    input = new BufferedInputStream(dataInput, BUFFER_SIZE);

                    filename = zipFile.substring(zipFile.lastIndexOf('/') + 1);
                    filenameWithoutExt = filename.substring(filename.lastIndexOf('/') + 1, filename.lastIndexOf('.'));
                    filenameExt = filename.substring(filename.lastIndexOf('.'));
                    String filenameHashWithExt = getMD5FromString(filenameWithoutExt) + filenameExt;
                    ZipEntry entry = new ZipEntry(filenameHashWithExt);
                    outZip.putNextEntry(entry);

                } else {

                    // Two audio files with the same base name and extension get the same entry
                    // name here. They are not checked against fileHashWithExtList.
                    String filenameHashWithExt = getMD5FromString(filenameWithoutExt) + filenameExt;
                    ZipEntry entry = new ZipEntry(filenameHashWithExt);
                    outZip.putNextEntry(entry);
                }
            } else {
                // Reads the whole file once to hash it, and then reads it again below to copy it
                // into the entry.
                String fileHashWithExt = getMD5Checksum(zipFile) + filenameExt;

                if (!fileHashWithExtList.contains(fileHashWithExt)) {
                    fileHashWithExtList.add(fileHashWithExt);
                    ZipEntry entry = new ZipEntry(fileHashWithExt);
                    outZip.putNextEntry(entry);
                } else {
                    // Same content is already in the archive
                    input.close();
                    continue;
                }
            }
            // Copies the file into the entry that was just opened. Each putNextEntry closes the
            // previous entry.
            int count;
            while ((count = input.read(data, 0, BUFFER_SIZE)) != -1) {
                outZip.write(data, 0, count);
            }
            input.close();
        }
        // Closing writes the zip central directory. Without it the archive can't be read.
        outZip.close();
    }
}
