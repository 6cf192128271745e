/*
 * Loads a native library by name, falling back from the system loader to files it finds in, or
 * copies out of, the app's APKs. loadLibrary tries System.loadLibrary, then a file in
 * nativeLibraryDir or one reported by the class loader. Only when no such file exists does it
 * build an ABI list from readElfAbi, addAbi and getSupportedAbis and try extractLibraryFromApks
 * for each ABI. Both extraction paths end in extractZipEntry, which caches copies under the app
 * data directory and prunes older ones.
 */
package com.dx.mobile.risk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import codec.StringDecoder;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 动态加载 SO 库。
 * 本库封装复制 so，并完全控制 so 的加载
 */
public class NativeLibLoader {

    // 编码后的字符串表，由 StringDecoder 按偏移解出
    private static final String ENCODED_STRINGS;

    static {
        // Every message, name pattern and path below comes from this table through
        // StringDecoder.decode with a fixed offset; the same offset recurs wherever the same text
        // is needed, e.g. 47 as every log tag and 199 as the ARM result of readElfAbi and its
        // fallback.
        ENCODED_STRINGS = "bGli~JXMhL2xpYi9hcm02NC12OGEvbGliJXMuc28=~LnNv~RFhSaXNr~ZmFpbCB0byBleHRyYWN0IG00~YXJtZWFiaQ==~Y29udGV4dCBpcyBudWxs~bGliJXMuc28=~SDE3MTk1NTk1NTUyNzYxMzI1NTI3NjgyMDkxODM5MzAy~eDg2XzY0~ZmFpbCBsb2FkIA==~YXJtZWFiaS12N2E=~L3Byb2Mvc2VsZi9leGU=~Xw==~bTI=~bTQ=~VVRGLTg=~dG1wX3Jpc2s=~IS8=~Lw==~JXNISEhIJTA4eCUwOHglMDh4~cg==~Z2V0IG1hY2hpbmUgYWJpIGVycm9yLCB0cnkgYXJt~Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv~eDg2~bGliL2FybTY0LXY4YS9saWIlcy5zbw==~bGliTmFtZSBpcyBub3QgdmFsaWRhdGUg~bGliLyVzL2xpYiVzLnNv~YXJtNjQtdjhh~";
    }

    /**
     * 加载 so。
     * 如果 library 字符串中包含非法字符，无法加载
     * 如果 library 对应的 so 的 abi 与机器的 abi 类型一致，直接加载
     * 其他情况，则读取 apk 中符合机器的 abi 类型的加载，如果没有，抛出异常
     *
     * @param context 上下文
     * @param library 库名
     */
    public static void loadLibrary(Context context, String library) {
        // A null context fails up front, because every fallback below reads its ApplicationInfo.
        if (context == null) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS, 94).toString());
        }
        // Names containing the decoded text at offset 279 are refused before any load attempt,
        // with the name appended to the error message.
        if (library.contains(StringDecoder.decode(ENCODED_STRINGS, 279).toString())) {
            throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS, 446).toString() + library);
        }

        try {
            // If the system loader links the library, nothing else runs.
            System.loadLibrary(library);
        } catch (LinkageError e) {
            // The first candidate is the file formatted from the name inside the app's installed
            // native library directory.
            String appLibDir = context.getApplicationInfo().nativeLibraryDir;
            String libraryName = String.format(StringDecoder.decode(ENCODED_STRINGS, 115).toString(), library);
            File systemLibFile = new File(appLibDir, libraryName);
            if (!systemLibFile.exists()) {
                try {
                    // When that file is absent, the class loader is asked; its answer is used only
                    // if non-null and free of the decoded text at offset 274, and any exception
                    // here, a failed cast included, keeps the first candidate.
                    BaseDexClassLoader classLoader = (BaseDexClassLoader) NativeLibLoader.class.getClassLoader();
                    String so = classLoader.findLibrary(library);
                    if (so != null && !so.contains(StringDecoder.decode(ENCODED_STRINGS, 274).toString())) {
                        systemLibFile = new File(so);
                    }
                } catch (Exception e1) {
                    //do nothing
                }
            }
            // A file that exists but fails to load is not followed by extraction; control falls
            // through to rethrowing the original error.
            if (systemLibFile.exists()) {
                try {
                    System.load(systemLibFile.getAbsolutePath());
                    return;
                } catch (LinkageError e1) {
                    //do nothing
                }
            } else {
                // With no candidate file, the ABI read from the ELF header goes first, then the
                // device list; addAbi drops duplicates, so a device ABI equal to the ELF one is
                // tried once.
                List<String> abis = new ArrayList<String>();
                String elfAbi = null;
                try {
                    elfAbi = readElfAbi();
                } catch (Exception e2) {
                }
                // If the header read fails or names an unrecognised machine, the ARM name at
                // offset 199 is logged about and assumed.
                if (elfAbi == null) {
                    Log.e(StringDecoder.decode(ENCODED_STRINGS, 47).toString(),
                            StringDecoder.decode(ENCODED_STRINGS, 314).toString());
                    elfAbi = StringDecoder.decode(ENCODED_STRINGS, 199).toString();
                }
                addAbi(abis, elfAbi);
                String[] cpuAbis = getSupportedAbis();
                for (String abi : cpuAbis) {
                    addAbi(abis, abi);
                }

                // ABIs are tried in order until an extracted copy loads; an extraction exception
                // is logged and the next ABI tried, and a copy that fails to link is skipped.
                for (String abi : abis) {
                    try {
                        File f = extractLibraryFromApks(context, library, abi);
                        if (f != null && f.exists()) {
                            try {
                                System.load(f.getAbsolutePath());
                                return;
                            } catch (LinkageError e1) {
                            }
                        }
                    } catch (Exception e2) {
                        Log.e(StringDecoder.decode(ENCODED_STRINGS, 47).toString(),
                                StringDecoder.decode(ENCODED_STRINGS, 182).toString(), e2);
                    }
                }
            }
            // Every fallback failed, so the caller sees the first LinkageError from
            // System.loadLibrary.
            throw e;
        }
    }

    /**
     * 是否支持直接加载 apk 中的 so，否则复制到一个可加载的目录
     *
     * @param context     上下文
     * @param library     库名
     * @param soFile      so 文件
     * @param archAbi 指定 abi 类型
     */
    public static void loadLibraryFile(Context context, String library, File soFile, String archAbi) {

        // From Android M the system loader is first given a path formatted from the archive path
        // and library name; if that links, no copy is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String systemLibPath = String.format(StringDecoder.decode(ENCODED_STRINGS, 5).toString(),
                    soFile.getAbsolutePath(), library);

            try {
                System.load(systemLibPath); //系统提供的加载库方法
                return;
            } catch (LinkageError e) {
            }
        }

        // A LinkageError from loading the copy propagates; other exceptions are logged, and then,
        // as when the archive has no such entry, an UnsatisfiedLinkError is thrown.
        try {
            File soLibFile = extractLibrary(context, soFile, library, archAbi);
            if (soLibFile != null) {
                System.load(soLibFile.getAbsolutePath());
                return;
            }
        } catch (LinkageError e) {
            throw e;
        } catch (Exception e) {
            Log.w(StringDecoder.decode(ENCODED_STRINGS, 47).toString(),
                    StringDecoder.decode(ENCODED_STRINGS, 56).toString(), e);
        }
        throw new UnsatisfiedLinkError(StringDecoder.decode(ENCODED_STRINGS, 56).toString() + library);
    }

    /**
     * Looks for the entry, named from the ABI and library, in the base APK and then, from Lollipop
     * on, in each split APK, extracting the first hit under the app data directory.
     */
    public static File extractLibraryFromApks(Context context, String library, String abi) throws IOException {
        final ApplicationInfo appInfo = context.getApplicationInfo();
        String cacheDir = appInfo.dataDir;
        List<File> apks = new ArrayList<File>();
        apks.add(new File(appInfo.sourceDir));
        String zipEntry = String.format(StringDecoder.decode(ENCODED_STRINGS, 479).toString(), abi, library);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appInfo.splitSourceDirs != null) {
            for (String dir : appInfo.splitSourceDirs) {
                apks.add(new File(dir));
            }
        }

        return extractZipEntry(apks, zipEntry, new File(cacheDir),
                StringDecoder.decode(ENCODED_STRINGS, 242).toString(), abi, library);
    }

    /**
     * Single-archive variant used by loadLibraryFile: the entry name comes from the library alone,
     * while the ABI only goes into the cached file name.
     */
    public static File extractLibrary(Context context, File apkFile, String library, String abi) throws IOException {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String cacheDir = appInfo.dataDir;
        List<File> apks = Arrays.asList(apkFile);
        String zipEntry = String.format(StringDecoder.decode(ENCODED_STRINGS, 413).toString(), library);
        return extractZipEntry(apks, zipEntry, new File(cacheDir),
                StringDecoder.decode(ENCODED_STRINGS, 247).toString(), abi, library);
    }

    /**
     * Scans the archives in order and extracts the first one holding zipEntry, returning null when
     * none does. The cached name hashes the entry's time, CRC and size, so an unchanged entry maps
     * to the same file and is returned without copying, while a changed one gets a new name.
     */
    public static File extractZipEntry(List<File> apks, String zipEntry, File cacheDir, String pre, String abi, String soName)
            throws IOException {
        for (File apk : apks) {
            ZipFile zipFile = new ZipFile(apk);
            try {
                ZipEntry entry = zipFile.getEntry(zipEntry);
                if (entry == null) {
                    continue;
                }
                String idFormat = StringDecoder.decode(ENCODED_STRINGS, 284).toString();
                String idPrefix = StringDecoder.decode(ENCODED_STRINGS, 128).toString();
                String idStr = String.format(idFormat, idPrefix,
                        entry.getTime(), entry.getCrc(), entry.getSize());
                int id = murmurHash32(idStr);
                File soLibFile = new File(cacheDir,
                        String.format(StringDecoder.decode(ENCODED_STRINGS, 355).toString(), pre, abi, soName, id));
                if (soLibFile.exists()) {
                    return soLibFile;
                }
                File dir = soLibFile.getParentFile();
                dir.mkdirs();
                // Bytes go to a temporary file in the target directory and are renamed afterwards,
                // so the final name is given only once the copy loop has finished.
                File tmpFile = File.createTempFile(StringDecoder.decode(ENCODED_STRINGS, 261).toString(),
                        StringDecoder.decode(ENCODED_STRINGS, 42).toString(), dir);
                InputStream is = zipFile.getInputStream(entry);
                try {
                    FileOutputStream os = new FileOutputStream(tmpFile);
                    try {
                        byte[] buffer = new byte[4096];
                        int read;
                        while ((read = is.read(buffer)) > 0) {
                            os.write(buffer, 0, read);
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    is.close();
                }
                tmpFile.renameTo(soLibFile);
                try {
                    // After a new copy, older copies of the same library in that directory are
                    // pruned; a pruning failure does not affect the returned file.
                    deleteStaleFiles(dir, soName, soLibFile.getName());
                } catch (Exception e) {
                    //do nothing
                }
                return soLibFile;
            } finally {
                zipFile.close();
            }
        }
        return null;
    }

    /**
     * 32-bit MurmurHash2 with seed 0x9747b28c: four-byte little-endian blocks are mixed into h,
     * then up to three tail bytes, then a final avalanche. Example: an 11-byte input runs two
     * blocks (i reaches 8, length 3), then case 3. An unsupported encoding yields a fixed value
     * instead.
     */
    private static int murmurHash32(String string) {
        try {
            byte[] data = string.getBytes(StringDecoder.decode(ENCODED_STRINGS, 252).toString());
            int m = 0x5bd1e995;
            int r = 24;
            int h = 0x9747b28c ^ data.length;
            int length = data.length;
            int i = 0;

            while (length >= 4) {
                int k = (data[i + 0] & 0xFF) + ((data[i + 1] & 0xFF) << 8) + ((data[i + 2] & 0xFF) << 16)
                        + ((data[i + 3] & 0xFF) << 24);
                k *= m;
                k ^= k >>> r;
                k *= m;
                h *= m;
                h ^= k;
                i += 4;
                length -= 4;
            }
            switch (length) {
                case 1:
                    h ^= data[i + 0] & 0xFF;
                    h *= m;
                    break;
                case 2:
                    h ^= (data[i + 1] & 0xFF) << 8;
                    h ^= data[i + 0] & 0xFF;
                    h *= m;
                    break;
                case 3:
                    h ^= (data[i + 2] & 0xFF) << 16;
                    h ^= (data[i + 1] & 0xFF) << 8;
                    h ^= data[i + 0] & 0xFF;
                    h *= m;
                    break;
            }
            h ^= h >>> 13;
            h *= m;
            h ^= h >>> 15;
            return h;
        } catch (UnsupportedEncodingException e) {
            return 666;
        }
    }

    /**
     * 解析 ELF 头，识别 cpu abi 类型
     *
     * @return null 或者 abi 名
     * @throws IOException 读写失败
     */
    public static String readElfAbi() throws IOException {
        // Byte 18 of an ELF header is the low byte of the little-endian e_machine field; these are
        // its standard codes for x86, ARM, x86-64 and AArch64.
        final int intelX86Number = 0x03;
        final int armNumber = 0x28;
        final int intelX86_64Number = 0x3E;
        final int arm64VNumber = 0xB7;
        File file = new File(StringDecoder.decode(ENCODED_STRINGS, 216).toString());
        RandomAccessFile in = new RandomAccessFile(file, StringDecoder.decode(ENCODED_STRINGS, 309).toString());
        // Only that byte is read; any other code, or -1 at end of file, leaves type null, which
        // loadLibrary treats as unknown.
        in.seek(18);
        int elfAbi = in.read();
        in.close();
        String type = null;
        switch (elfAbi) {
            case intelX86Number:
                type = StringDecoder.decode(ENCODED_STRINGS, 408).toString();
                break;
            case armNumber:
                type = StringDecoder.decode(ENCODED_STRINGS, 199).toString();
                break;
            case intelX86_64Number:
                type = StringDecoder.decode(ENCODED_STRINGS, 173).toString();
                break;
            case arm64VNumber:
                type = StringDecoder.decode(ENCODED_STRINGS, 500).toString();
                break;
        }
        return type;
    }

    /**
     * Deletes regular files in dir whose names start with a prefix built around the library name
     * and end with the suffix also used for temporary copies, keeping newestFileName; a null
     * listing is ignored.
     */
    public static void deleteStaleFiles(File dir, final String library, final String newestFileName) {
        final String filePrefix = StringDecoder.decode(ENCODED_STRINGS, 0).toString() + library
                + StringDecoder.decode(ENCODED_STRINGS, 237).toString();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                String name = file.getName();
                if (name.equals(newestFileName)
                        || !name.endsWith(StringDecoder.decode(ENCODED_STRINGS, 42).toString())) {
                    continue;
                }

                if (name.startsWith(filePrefix)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Treats the names at offsets 81 and 199 as a pair: 81 is replaced by 199, and adding 199 also
     * appends 81 right after it. Example: on an empty list addAbi(name81) gives [name199, name81];
     * a second call changes nothing.
     */
    public static void addAbi(List<String> abis, String abi) {
        if (abi.equals(StringDecoder.decode(ENCODED_STRINGS, 81).toString())) {
            abi = StringDecoder.decode(ENCODED_STRINGS, 199).toString();
        }

        if (!abis.contains(abi)) {
            abis.add(abi);
            if (abi.equals(StringDecoder.decode(ENCODED_STRINGS, 199).toString())) {
                abis.add(StringDecoder.decode(ENCODED_STRINGS, 81).toString());
            }
        }
    }

    /**
     * From Lollipop on, uses SUPPORTED_ABIS when non-empty; otherwise CPU_ABI, followed by
     * CPU_ABI2 when that is not empty.
     */
    public static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        } else {
            String abi2 = Build.CPU_ABI2;
            if (!TextUtils.isEmpty(abi2)) {
                return new String[] { Build.CPU_ABI, abi2 };
            } else {
                return new String[] { Build.CPU_ABI };
            }
        }
    }

}
