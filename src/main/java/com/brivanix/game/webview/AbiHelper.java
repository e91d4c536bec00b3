/*
 * Builds the ordered list of ABIs the app should load native code for. getSupportedAbis collects
 * the device ABIs, from Build.SUPPORTED_ABIS on Lollipop and later or otherwise from CPU_ABI and
 * CPU_ABI2 expanded through addAbiCompatibles, and falls back to armeabi when none are known. It
 * then asks is64BitApp whether the app runs as 64-bit and strips the ABIs of the other word size.
 * is64BitApp reads the ELF header of a native library in the app's library directory through
 * isElf64Bit, and only when no file there parses does it fall back to has64BitAbi on the collected
 * set.
 */
package com.brivanix.game.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class AbiHelper {
    /**
     * Picks the directories to probe: for a system app every entry of java.library.path, otherwise
     * the app's own native library directory (nativeLibraryDir from Gingerbread on, dataDir +
     * "/lib" before). The first file in any directory that parses as ELF decides the answer,
     * whether 32 or 64 bit; files that throw are skipped.
     */
    private static boolean is64BitApp(ApplicationInfo appInfo, HashSet abiSet) {
        File[] files;
        String[] paths;
        if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            paths = System.getProperty("java.library.path").split(":");
        }
        else {
            paths = new String[]{AbiHelper.isGingerbreadOrLater() ? appInfo.nativeLibraryDir : appInfo.dataDir + "/lib"};
        }

        // A null first entry can only come from a null nativeLibraryDir; returning false here
        // skips has64BitAbi, so the caller treats the app as 32-bit.
        if(paths[0] == null) {
            return false;
        }

        for(String libDirectory : paths) {
            // listFiles returns null for a missing or unreadable directory, and such a directory
            // is skipped.
            files = new File(libDirectory).listFiles();
            if(files != null) {
                for(File file : files) {
                    try {
                        return AbiHelper.isElf64Bit(file);
                    }
                    catch(Exception e) {
                    }
                }
            }
        }

        // Reached when no directory held a readable ELF file, for example an app without native
        // libraries; the collected device ABIs then decide.
        return AbiHelper.has64BitAbi(abiSet);
    }

    /**
     * Returns ABIs in preference order; the LinkedHashSet keeps first-insertion order and drops
     * duplicates, e.g. CPU_ABI armeabi-v7a plus CPU_ABI2 armeabi gives [armeabi-v7a, armeabi].
     */
    public static List<String> getSupportedAbis(Context context) {
        LinkedHashSet<String> supportedAbiSet = new LinkedHashSet<String>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(String supportedAbi : Build.SUPPORTED_ABIS) {
                supportedAbiSet.add(supportedAbi);
            }
        }
        else {
            if(!TextUtils.isEmpty(Build.CPU_ABI)) {
                AbiHelper.addAbiCompatibles(Build.CPU_ABI, supportedAbiSet);
            }

            if(!TextUtils.isEmpty(Build.CPU_ABI2)) {
                AbiHelper.addAbiCompatibles(Build.CPU_ABI2, supportedAbiSet);
            }
        }

        // Nothing was collected, e.g. both CPU_ABI fields empty or unrecognised by
        // addAbiCompatibles, so armeabi is assumed.
        if(supportedAbiSet.size() == 0) {
            supportedAbiSet.add("armeabi");
        }

        // Example: an arm64 device gives [arm64-v8a, armeabi-v7a, armeabi]; a 32-bit app keeps
        // [armeabi-v7a, armeabi], while a 64-bit app keeps [arm64-v8a].
        if(!AbiHelper.is64BitApp(context.getApplicationInfo(), supportedAbiSet)) {
            supportedAbiSet.remove("arm64-v8a");
            supportedAbiSet.remove("x86_64");
            supportedAbiSet.remove("mips64");
        }
        else {
            supportedAbiSet.remove("armeabi");
            supportedAbiSet.remove("armeabi-v7a");
            supportedAbiSet.remove("x86");
            supportedAbiSet.remove("mips");
        }

        return new ArrayList<String>(supportedAbiSet);
    }

    /**
     * Adds the ABI followed by the older ABIs of the same CPU family it can run, so insertion
     * order puts the best match first; unknown names add nothing.
     */
    private static void addAbiCompatibles(String abi, HashSet<String> abiSet) {
        if("armeabi".equals(abi)) {
            abiSet.add("armeabi");
        }
        else if("armeabi-v7a".equals(abi)) {
            abiSet.add("armeabi-v7a");
            abiSet.add("armeabi");
        }
        else if("arm64-v8a".equals(abi)) {
            abiSet.add("arm64-v8a");
            abiSet.add("armeabi-v7a");
            abiSet.add("armeabi");
        }
        else if("x86".equals(abi)) {
            abiSet.add("x86");
        }
        else if("x86_64".equals(abi)) {
            abiSet.add("x86_64");
            abiSet.add("x86");
        }
        else if("mips".equals(abi)) {
            abiSet.add("mips");
        }
        else if("mips64".equals(abi)) {
            abiSet.add("mips64");
            abiSet.add("mips");
        }
    }

    private static boolean has64BitAbi(HashSet abiSet) {
        if(!abiSet.contains("arm64-v8a") && !abiSet.contains("x86_64") && !abiSet.contains("mips64")) {
            return false;
        }

        return true;
    }

    /**
     * Reads the first 16 bytes, the ELF identification, and accepts the file only if it starts
     * with the ELF magic and the class byte is 1 (32-bit) or 2 (64-bit). Any failure, including a
     * file shorter than 16 bytes, which makes readFully throw, is rethrown as a plain Exception so
     * is64BitApp can move on to the next file.
     */
    private static boolean isElf64Bit(File file) throws Exception {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            byte[] elfIdent = new byte[0x10];
            raf.readFully(elfIdent);
            if(((elfIdent[0] != 0x7F) || (elfIdent[1] != 69)) || (elfIdent[2] != 76) || (elfIdent[3] != 70) || (elfIdent[4] != 1 && elfIdent[4] != 2)) {
                throw new Exception("not a elf file");
            }

            boolean is64bit = elfIdent[4] == 2;
            if(raf != null) {
                try {
                    raf.close();
                }
                catch(IOException e) {
                }
            }

            return is64bit;
        }
        catch(Exception e) {
            throw new Exception("not a elf file");
        }
        finally {
            if(raf != null) {
                try {
                    raf.close();
                }
                catch(IOException e1) {
                }
            }
        }
    }

    public static boolean isGingerbreadOrLater() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return true;
        }

        return false;
    }
}
