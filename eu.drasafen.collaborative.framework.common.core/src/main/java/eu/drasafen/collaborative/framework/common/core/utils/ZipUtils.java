/*
 * Packs a single file or a directory tree into a ZIP archive and extracts archives back into a
 * directory. The zip methods walk directories with a deque and name each entry by relativizing its
 * URI against the base directory. They return an Adler-32 checksum of every byte written to the
 * archive. The unzip methods pass each entry name through entryFile, which throws for names that
 * resolve outside the target directory, before writing anything. All copying goes through the
 * private copy helpers with a BUFFER-sized array, and the class keeps no mutable state apart from
 * its logger.
 */
package eu.drasafen.collaborative.framework.common.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ZipUtils {

    /**
     * Size of every copy buffer, and of the buffered streams used by the stream unzip and by
     * getFileNamesFromArchive.
     */
    static final int BUFFER = 4096;
    /**
     * Entry names always use a forward slash on any platform, and a trailing slash is what marks
     * an entry as a directory.
     */
    static final String ZIP_FILE_SEPARATOR = "/";
    private static Logger logger = Logger.getLogger(ZipUtils.class);

    /**
     * Zip up the files in baseDir and place them in zipfile. If baseDir is not a directory, zip the single file
     * represented by baseDir.
     * 
     * @return a checksum of compressed bytes
     */
    public static long zip(File baseDir, File zipfile) throws IOException {
        OutputStream out = new FileOutputStream(zipfile);
        // Adler32 sees the bytes going to the file, i.e. compressed data plus ZIP headers, not the
        // original file contents.
        CheckedOutputStream checksum = new CheckedOutputStream(out, new Adler32());
        Closeable res = out;
        ZipOutputStream zout = new ZipOutputStream(checksum);
        // DEFLATED lets entries be written without knowing their size and CRC in advance, which
        // STORED would require.
        zout.setMethod(ZipOutputStream.DEFLATED);
        // Closing zout in the finally also closes the checked stream and the file stream beneath
        // it, and writes the central directory.
        res = zout;
        try {
            if (baseDir.isDirectory()) {
                // A directory URI ends with a slash, so relativizing baseDir/sub/a.txt gives
                // "sub/a.txt" with no leading slash.
                URI base = baseDir.toURI();
                // Used as a stack (push/pop), so the walk is depth-first, and baseDir is reused as
                // the directory currently being listed.
                Deque<File> queue = new LinkedList<File>();
                queue.push(baseDir);
                while (!queue.isEmpty()) {
                    baseDir = queue.pop();
                    for (File kid : baseDir.listFiles()) {
                        if (kid.exists()) {
                            String name = base.relativize(kid.toURI()).getPath();
                            if (kid.isDirectory()) {
                                queue.push(kid);
                                // A directory's relativized URI normally already ends with "/", so
                                // "sub/" stays "sub/" and the slash is only added when it is
                                // missing.
                                name = name.endsWith(ZIP_FILE_SEPARATOR) ? name : name + ZIP_FILE_SEPARATOR;
                                // A directory entry carries no data; the next putNextEntry closes
                                // it.
                                zout.putNextEntry(new ZipEntry(name));
                            } else {
                                zout.putNextEntry(new ZipEntry(name));
                                copy(kid, zout);
                                zout.closeEntry();
                            }
                        }
                    }
                }
            } else {
                // A plain file is stored under its bare name, so /tmp/report.txt becomes the entry
                // "report.txt".
                zout.putNextEntry(new ZipEntry(baseDir.getName()));
                copy(baseDir, zout);
                zout.closeEntry();
            }
        } finally {
            res.close();
        }
        // Read after close, so the value also covers the central directory written on close.
        return checksum.getChecksum().getValue();
    }

    /**
     * Same walk as zip(File, File), but into the caller's stream, which the finally block closes
     * through zout.
     */
    public static long zip(File baseDir, OutputStream out) throws IOException {
        CheckedOutputStream checksum = new CheckedOutputStream(out, new Adler32());
        Closeable res = out;
        ZipOutputStream zout = new ZipOutputStream(checksum);
        zout.setMethod(ZipOutputStream.DEFLATED);
        res = zout;
        try {
            if (baseDir.isDirectory()) {
                URI base = baseDir.toURI();
                Deque<File> queue = new LinkedList<File>();
                queue.push(baseDir);
                while (!queue.isEmpty()) {
                    baseDir = queue.pop();
                    for (File kid : baseDir.listFiles()) {
                        if (kid.exists()) {
                            String name = base.relativize(kid.toURI()).getPath();
                            if (kid.isDirectory()) {
                                queue.push(kid);
                                name = name.endsWith(ZIP_FILE_SEPARATOR) ? name : name + ZIP_FILE_SEPARATOR;
                                zout.putNextEntry(new ZipEntry(name));
                            } else {
                                zout.putNextEntry(new ZipEntry(name));
                                copy(kid, zout);
                                zout.closeEntry();
                            }
                        }
                    }
                }
            } else {
                zout.putNextEntry(new ZipEntry(baseDir.getName()));
                copy(baseDir, zout);
                zout.closeEntry();
            }
        } finally {
            res.close();
        }
        return checksum.getChecksum().getValue();
    }

    /**
     * Zips only the listed files and directories, naming each entry relative to baseDir.
     */
    public static long zip(File baseDir, Collection<File> files, File zipfile) throws IOException {
        // Here pop takes from the head and add appends to the tail, so the queue is first-in
        // first-out and traversal is breadth-first.
        Deque<File> queue = new LinkedList<File>(files);
        URI baseURI = baseDir.toURI();
        OutputStream out = new FileOutputStream(zipfile);
        CheckedOutputStream checksum = new CheckedOutputStream(out, new Adler32());
        // res starts as out, so the file stream is still closed if creating the ZipOutputStream
        // fails.
        Closeable res = out;
        try {
            ZipOutputStream zout = new ZipOutputStream(checksum);
            zout.setMethod(ZipOutputStream.DEFLATED);
            res = zout;
            while (!queue.isEmpty()) {
                File file = queue.pop();
                if (file.exists()) {
                    String name = baseURI.relativize(file.toURI()).getPath();

                    // A non-empty directory gets no entry of its own; only its files and any empty
                    // subdirectories appear in the archive.
                    if (file.isDirectory()) {
                        // to get empty directory
                        if (file.listFiles().length == 0)
                            zout.putNextEntry(new ZipEntry(name));
                        else
                            for (File f : file.listFiles()) {
                                queue.add(f);
                            }
                    } else {
                        zout.putNextEntry(new ZipEntry(name));
                        copy(file, zout);
                        zout.closeEntry();
                    }
                }
            }
        } finally {
            res.close();
        }
        return checksum.getChecksum().getValue();
    }

    /**
     * Stream variant of the collection zip; the caller's stream is closed in the finally block.
     */
    public static long zip(File baseDir, Collection<File> files, OutputStream out) throws IOException {
        Deque<File> queue = new LinkedList<File>(files);
        URI baseURI = baseDir.toURI();
        CheckedOutputStream checksum = new CheckedOutputStream(out, new Adler32());
        Closeable res = out;
        try {
            ZipOutputStream zout = new ZipOutputStream(checksum);
            zout.setMethod(ZipOutputStream.DEFLATED);
            res = zout;
            while (!queue.isEmpty()) {
                File file = queue.pop();
                if (file.exists()) {
                    String name = baseURI.relativize(file.toURI()).getPath();

                    if (file.isDirectory()) {
                        // to get empty directory
                        if (file.listFiles().length == 0)
                            zout.putNextEntry(new ZipEntry(name));
                        else
                            for (File f : file.listFiles()) {
                                queue.add(f);
                            }
                    } else {
                        zout.putNextEntry(new ZipEntry(name));
                        copy(file, zout);
                        zout.closeEntry();
                    }
                }
            }
        } finally {
            res.close();
        }
        return checksum.getChecksum().getValue();
    }

    public static long zip(String baseDir, String zipfile) throws IOException {
        return zip(new File(baseDir), new File(zipfile));
    }

    /**
     * Extracts from a file on disk and logs each entry name at info level.
     */
    public static void unzip(File zipFile, File directory) throws IOException {
        logger.info("zipFile: " + zipFile.getAbsolutePath() + " / directory: " + directory.getAbsolutePath());
        ZipFile zfile = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                logger.info("entry.getName() == " + entry.getName());
                // A name such as "../x" makes entryFile throw here; entries already extracted stay
                // on disk.
                File file = entryFile(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parents are created because an archive may list files without directory
                    // entries, as zip(File, Collection, File) does for non-empty folders.
                    file.getParentFile().mkdirs();
                    InputStream in = zfile.getInputStream(entry);
                    try {
                        // copy(InputStream, File) opens the target with FileOutputStream, so an
                        // existing file is overwritten.
                        copy(in, file);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zfile.close();
        }
    }

    /**
     * @param source
     *            zip data stream
     * 
     */
    public static void unzip(InputStream source, File directory) throws IOException {
        // Entries are read in stream order from their local headers.
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(source, BUFFER));
        ZipEntry entry = null;
        try {
            while ((entry = in.getNextEntry()) != null) {
                File file = entryFile(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    // The copy stops at the -1 that ZipInputStream returns at the end of the
                    // current entry; getNextEntry then moves to the next entry without closing the
                    // stream.
                    copy(in, file);
                }
            }
        } finally {
            // Also closes the caller's source stream.
            in.close();
        }
    }

    public static void unzip(String zipFile, String directory) throws IOException {
        unzip(new File(zipFile), new File(directory));
    }

    /**
     * Return a list of all the entries in the ZIP file. The listed entries include both files and directories.
     */
    public static List<String> getZipEntries(File file) throws IOException {
        // Names are returned exactly as stored, with directories ending in "/", and are not
        // checked against any directory.
        List<String> entries = new ArrayList<String>();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                entries.add(entry.getName());
            }
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
        return entries;
    }

    /**
     * Extracts like unzip, but returns the names of the files it wrote and throws instead of
     * overwriting an existing file.
     */
    public static List<String> getFileNamesFromArchive(String fileToUnzip, String destination) throws IOException {
        List<String> result = new ArrayList<String>();
        FileOutputStream fos;
        BufferedOutputStream dest = null;
        BufferedInputStream is = null;
        File extract;
        ZipFile zipfile = new ZipFile(fileToUnzip);
        try {
            ZipEntry entry;
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                entry = e.nextElement();
                int count;
                byte data[] = new byte[BUFFER];

                // With a null destination, File(null, name) resolves against the current working
                // directory, and entryFile checks against that directory.
                extract = entryFile(destination != null ? new File(destination) : null, entry.getName());
                // A directory entry becomes a folder, so the entries inside it can be written
                if (entry.isDirectory()) {
                    extract.mkdirs();
                    continue;
                }
                is = new BufferedInputStream(zipfile.getInputStream(entry));
                // Write the file to the disk
                if (!extract.exists()) {
                    // Parent directories are not created, so an entry inside a folder fails unless the
                    // folder already exists or has its own entry.
                    fos = new FileOutputStream(extract);
                    dest = new BufferedOutputStream(fos, BUFFER);

                    // The count from each read bounds the write, so the last partial buffer is not
                    // padded.
                    while ((count = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                    // close the output stream so buffered data reaches the file
                    dest.close();
                    // close the input stream
                    is.close();
                    // Only regular-file entries are recorded, because directory entries leave the
                    // loop through continue.
                    result.add(entry.getName());
                } else
                    throw new IOException("File " + entry.getName() + " already exists");
            }
        } finally {
            // Close failures are printed rather than thrown, so an exception already raised in the
            // try block is the one that propagates.
            try {
                // close the output stream; closing the zip file closes its entry streams
                if (dest != null)
                    dest.close();
                if (zipfile != null) {
                    zipfile.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Example: with directory /out, "a/b.txt" canonicalizes to /out/a/b.txt and is returned, while
     * "a/../../etc/x" becomes /etc/x and throws.
     */
    private static File entryFile(File directory, String name) throws IOException {
        File file = new File(directory, name);
        String base = new File(directory, "").getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling such as /outside from passing as a child of /out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // A target equal to base is allowed, so a name that resolves to the directory itself does
        // not throw.
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Entry " + name + " is outside of the target directory");
        }
        return file;
    }

    /**
     * Reads until a negative count and closes neither stream; the callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER];
        while (true) {
            int readCount = in.read(buffer);
            if (readCount < 0) {
                break;
            }
            out.write(buffer, 0, readCount);
        }
        // Important to flush the buffered stream contents to the file
        out.flush();
    }

    /**
     * Closes only the input stream it opens; the zip stream stays open for the next entry.
     */
    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * Closes only the file stream it opens; the zip input stream stays open so the next entry can
     * be read.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

}
