/*
 * Stand-in for the vendor's file utility com.teamcenter.fms.files.FmsFilePermission
 * (no published package): delete, unlock and owner-only permissions through java.nio.
 */
package com.teamcenter.fms.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

public final class FmsFilePermission
{
    private FmsFilePermission()
    {
    }

    /** @return true if the file was deleted or did not exist */
    public static boolean deleteFile(File file)
    {
        try {
            Files.deleteIfExists(file.toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Clears the read-only flag so that the file can be changed or deleted. */
    public static void unlock(File file)
    {
        file.setWritable(true, true);
    }

    /** Limits the directory to its owner (rwx------ where the file system has POSIX modes). */
    public static boolean setDirUserOnly(String dirName)
    {
        Path dir = Paths.get(dirName);
        if (!Files.isDirectory(dir))
            return false;
        try {
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwx------"));
                return true;
            }
            File file = dir.toFile();
            boolean ok = file.setReadable(false, false) && file.setReadable(true, true);
            ok &= file.setWritable(false, false) && file.setWritable(true, true);
            ok &= file.setExecutable(false, false) && file.setExecutable(true, true);
            return ok;
        } catch (IOException e) {
            return false;
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }
}
