/*
 * Finds the arm64-v8a libPitch.so entry in the app's base APK or in one of its split APKs,
 * decrypts it with AES/CBC into a lib directory beside the files directory, and loads it with
 * System.load. loadLibrary drives the steps: hasLibraryEntry picks the APK, getLibraryDir names
 * the target, and extractLibrary streams the entry through a Cipher. That Cipher's key and IV both
 * come from xorDecode over CodeTable.codeTable. The static initialized flag is set only after a
 * successful load and makes later calls return at once.
 */
package app.pitch;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import app.audio.CodeTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class NativeLibLoader {
    /**
     * Written only inside the synchronized loadLibrary, after extraction and System.load succeed.
     * A failed call leaves it false, so the next call retries every step.
     */
    public static boolean initialized = false;

    public static boolean hasLibraryEntry(String apkPath) {
        try {
            String entry = "lib/arm64-v8a/libPitch.so";
            // Scans the entries in order and stops at the first exact name match. A missing APK or
            // a read error becomes an unchecked RuntimeException rather than a false result.
            try (InputStream assets = new FileInputStream(new File(apkPath));
                 ZipInputStream zip = new ZipInputStream(assets)) {
                ZipEntry zipEntry = zip.getNextEntry();
                boolean hasEntry = false;
                while (zipEntry != null) {
                    if (entry.equals(zipEntry.getName())) {
                        hasEntry = true;
                        break;
                    }
                    zipEntry = zip.getNextEntry();
                }
                return hasEntry;
            }
        } catch (FileNotFoundException f) {
            throw new RuntimeException(f);
        } catch (IOException i) {
            throw new RuntimeException(i);
        }
    }

    public static String getLibraryDir(Context ctx) {
        // The parent of getFilesDir is the app's data directory, so the result is that directory
        // followed by /lib/arm64-v8a.
        return ctx.getFilesDir().getParentFile() + "/lib/arm64-v8a";
    }

    public static synchronized void loadLibrary(Context ctx) {
        if (initialized) {
            return;
        }

        ApplicationInfo applicationInfo = ctx.getApplicationInfo();

        String apkPath = applicationInfo.sourceDir;
        String[] splits = applicationInfo.splitNames;
        // The base APK is checked first, and the splits are searched only when it lacks the entry.
        boolean hasNativeEntry = hasLibraryEntry(apkPath);
        if (!hasNativeEntry) {
            // With no splits and no entry in the base APK, there is nowhere else to look.
            if (splits == null) {
                throw new IllegalStateException("libPitch.so not found in base or split APKs");
            }
            // Look for the library in each split APK next to the base APK.
            String baseName = apkPath.substring(0, apkPath.lastIndexOf("/") + 1);
            for (String split : splits) {
                // For split "feature" this gives the base directory plus split_feature.apk, and a
                // name already ending in .apk gets no second suffix. apkPath is reassigned on each
                // pass, so after a match it names the split that extractLibrary will read.
                apkPath = baseName + "split_" + split + (split.endsWith(".apk") ? "" : ".apk");
                hasNativeEntry = hasLibraryEntry(apkPath);
                if (hasNativeEntry) {
                    break;
                }
            }
            if (!hasNativeEntry) {
                throw new IllegalStateException("libPitch.so not found in base or split APKs");
            }
        }

        String libPath = getLibraryDir(ctx);
        File libraryDir = new File(libPath);
        // Fail only if the directory still does not exist after mkdirs.
        if (!libraryDir.isDirectory() && !libraryDir.mkdirs() && !libraryDir.isDirectory()) {
            throw new IllegalStateException("Failed to create Pitch library directory");
        }

        // apkPath is now either the base APK or the matching split chosen above.
        extractLibrary(libPath, apkPath);

        initialized = true;
    }

    /**
     * Streams the matching entry through AES/CBC/PKCS5Padding decryption into libPitch.so under
     * libPath, overwriting any existing file, and then loads that file. Every checked failure is
     * rethrown wrapped in a RuntimeException.
     */
    public static void extractLibrary(String libPath, String apkPath) {
        try {
            String libEntry = "lib/arm64-v8a/libPitch.so";
            String dest = libPath + "/" + "libPitch.so";
            try (InputStream assets = new FileInputStream(apkPath);
                 ZipInputStream zip = new ZipInputStream(assets)) {
                int key = 58;
                ZipEntry zipEntry = zip.getNextEntry();
                while (true) {
                    if (zipEntry == null) {
                        throw new IllegalStateException("libPitch.so not found in selected APK");
                    }
                    if (libEntry.equals(zipEntry.getName())) {
                        // key is turned into a string here and parsed back by Integer.decode
                        // inside xorDecode, so the XOR value stays 58.
                        String hexKey = String.valueOf(key);
                        String keyString = xorDecode(CodeTable.codeTable, hexKey);
                        File destFile = new File(dest);
                        // The same decoded string supplies both the IV and the AES key, as bytes
                        // from getBytes in the platform default charset. Its byte length must be a
                        // valid AES key length and also 16 for the CBC IV, or init throws.
                        IvParameterSpec spec = new IvParameterSpec(keyString.getBytes());
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        byte[] bytes = keyString.getBytes();
                        // Mode 2 is Cipher.DECRYPT_MODE.
                        cipher.init(2, new SecretKeySpec(bytes, "AES"), spec);
                        // The CipherInputStream reads only the current zip entry, because
                        // ZipInputStream reports end of stream at the end of each entry. Closing
                        // it also closes zip, and the loop is left right after.
                        try (CipherInputStream cipherInputStream = new CipherInputStream(zip, cipher);
                             FileOutputStream output = new FileOutputStream(destFile)) {
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = cipherInputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                output.write(buffer, 0, read);
                            }
                        }
                        break;
                    }

                    // Entries that do not match are skipped, and reaching the end without a match
                    // throws IllegalStateException.
                    zip.closeEntry();
                    zipEntry = zip.getNextEntry();
                }
            }
            // Runs only after the decrypted file has been fully written and its streams closed.
            System.load(dest);
        } catch (FileNotFoundException f) {
            throw new RuntimeException(f);
        } catch (IOException i) {
            throw new RuntimeException(i);
        } catch (NoSuchPaddingException n) {
            throw new RuntimeException(n);
        } catch (NoSuchAlgorithmException n2) {
            throw new RuntimeException(n2);
        } catch (InvalidKeyException i2) {
            throw new RuntimeException(i2);
        } catch (InvalidAlgorithmParameterException i3) {
            throw new RuntimeException(i3);
        }
    }

    /**
     * XORs each int in input with the parsed keyHex and builds a String from the results as
     * Unicode code points. Null or empty input returns an empty string.
     */
    public static String xorDecode(int[] input, String keyHex) {
        if (input == null || input.length == 0) {
            return "";
        }

        // Integer.decode reads "58" as decimal, takes a 0x prefix as hex, and throws
        // NumberFormatException for text it cannot parse.
        int key = Integer.decode(keyHex);
        int[] out = new int[input.length];
        for (int i = 0; i < input.length; i++) {
            out[i] = input[i] ^ key;
        }

        // This String constructor treats each int as a code point and throws
        // IllegalArgumentException for an invalid one.
        return new String(out, 0, out.length);
    }

}
