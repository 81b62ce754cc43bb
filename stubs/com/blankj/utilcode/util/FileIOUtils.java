// Stand-in for utilcode's FileIOUtils (not served): only the members this app calls.
package com.blankj.utilcode.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileIOUtils {
    public static boolean writeFileFromBytesByChannel(File file, byte[] bytes, boolean isForce) {
        if (file == null || bytes == null || !FileUtils.createParent(file)) return false;
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.getChannel().write(java.nio.ByteBuffer.wrap(bytes));
            if (isForce) os.getChannel().force(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String readFile2String(File file) {
        byte[] bytes = file == null ? null : readFile2BytesByChannel(file.getPath());
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] readFile2BytesByChannel(String filePath) {
        try {
            return filePath == null ? null : Files.readAllBytes(new File(filePath).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
