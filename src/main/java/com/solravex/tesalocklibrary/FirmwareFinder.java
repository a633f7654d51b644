package com.solravex.tesalocklibrary;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import app.action.ActionTask;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks for firmware on the device's external storage.
 */
public final class FirmwareFinder
{
    /**
     * The path to the firmware on the external storage
     */
    private static final String firmwareDir = Environment.getExternalStorageDirectory() + "/Openow/R5BLE";

    /**
     * Returns the version of the firmware contained within a directory. For the
     * directory to be considered complete it must contain an app file and a stack file
     * which match the expected pattern.
     * @param path Firmware directory to check
     * @return Version of the firmware contained, or <code>null</code> if the directory is not valid
     */
    private static String findVersion(File path)
    {
        // Firmware is valid if directory contains matching app and stack files
        String version = null;
        // Both flags must be set from the same directory listing. The version comes from whichever
        // matching file was seen last, so the app and stack files are not compared with each
        // other.
        boolean validApp = false;
        boolean validStack = false;

        // Check if the path really exists and is a directory
        if (path.exists() && path.isDirectory())
        {
            // Look for firmware files
            for (File file : path.listFiles())
            {
                // A name that matches the app or stack pattern also matches extractVersion's
                // pattern, so a version is always found for it.
                if (isStackFile(file))
                {
                    version = extractVersion(file);
                    validStack = true;
                }

                if (isAppFile(file))
                {
                    version = extractVersion(file);
                    validApp = true;
                }

                // Short circuit if valid
                if (validApp && validStack && version != null)
                    return version;
            }
        }

        // The folder does not match the filename patterns, return null
        return validApp && validStack && version != null ? version : null;
    }

    /**
     * Returns a list of all the application files found inside the
     * given firmware directory.
     * @param activity {@link Activity} to check for storage permission
     * @param dir {@link FirmwareInfo} representing a firmware directory
     * @return List containing 0 or more application binaries included in the given directory
     */
    public static ArrayList<FirmwareInfo> listAppFiles(Activity activity, FirmwareInfo dir)
    {
        // The result is an empty list, never null, when permission, pending cards or firmware are
        // missing.
        final ArrayList<FirmwareInfo> files = new ArrayList<>();

        // Return an empty list if we don't have permission or any pending cards
        if (!hasFirmware(activity))
            return files;

        final String version;
        // Only the name of dir is used. It is re-resolved under firmwareDir, so the path stored in
        // dir plays no part.
        File path = new File(firmwareDir + "/" + dir.getName());

        // Check if the path really exists, is a directory, and contains a valid version
        if ((version = findVersion(path)) != null)
        {
            // Look for app files
            for (File file : path.listFiles())
            {
                // Each app file is tagged with the directory's version, not one parsed from its
                // own name.
                if (isAppFile(file))
                    // Found application firmware, add to list
                    files.add(new FirmwareInfo(file.getName(), file.getAbsolutePath(), version));
            }
        }

        return files;
    }

    /**
     * Checks if valid firmware is available on external storage
     * @param activity {@link Activity} to check for storage permission
     * @return Whether or not valid firmware was found on the device
     */
    public static boolean hasFirmware(Activity activity)
    {
        // Return false if we don't have permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
            return false;
        // Return false if there are no pending cards from the API
        if (TESALock.getPendingCards(activity).size() == 0)
            return false;
        // With no pending cards, firmware on disk is reported as absent.
        File path = new File(firmwareDir);
        // Check for the firmware folder
        if (!path.exists() || !path.isDirectory())
            return false;

        // Each entry is tested as a firmware directory. Plain files fail findVersion because it
        // requires a directory.
        for (File file : path.listFiles())
        {
            // Short-circuit if valid firmware found
            if (findVersion(file) != null)
                return true;
        }

        // We didn't find any valid firmware
        return false;
    }

    /**
     * Returns a list of valid firmware found on the devices external storage,
     * under "/Openow/R5BLE/". Each returned {@link FirmwareInfo} represents a
     * directory containing valid firmware files.
     *
     * A directory is only considered complete if it contains an app file matching
     * the pattern "R5BLE.[major].[minor].app.[e|g]bl", e.g. "R5BLE.03.03.app.gbl",
     * as well as a stack file matching the pattern
     * "R5BLE.[major].[minor].stack.[e|g]bl", e.g. "R5BLE.03.03.stack.gbl".
     *
     * @param activity Current {@link Activity} (used to check for permission)
     * @return List of valid firmware found on external storage (or empty if there is no valid firmware)
     */
    public static ArrayList<FirmwareInfo> listFirmware(Activity activity)
    {
        final ArrayList<FirmwareInfo> files = new ArrayList<>();

        // Return an empty list if we don't have permission or any pending cards
        if (!hasFirmware(activity))
            return files;

        // Step through contents and add a FirmwareInfo entry for each
        // directory found
        for (File dir : new File(firmwareDir).listFiles())
        {
            // Only directories holding both an app file and a stack file are listed, each named
            // after its directory.
            final String version;

            // Check if the path really exists, is a directory, and contains a valid version
            if ((version = findVersion(dir)) != null)
                files.add(new FirmwareInfo(dir.getName(), dir.getAbsolutePath(), version));
        }

        return files;
    }

    /**
     * Returns a list of all the stack files found inside the
     * given firmware directory.
     * @param activity {@link Activity} to check for storage permission
     * @param dir {@link FirmwareInfo} representing a firmware directory
     * @return List containing 0 or more stack binaries included in the given directory
     */
    public static ArrayList<FirmwareInfo> listStackFiles(Activity activity, FirmwareInfo dir)
    {
        final ArrayList<FirmwareInfo> files = new ArrayList<>();

        // Return an empty list if we don't have permission or any pending cards
        if (!hasFirmware(activity))
            return files;

        final String version;
        // Only the name of dir is used, re-resolved under firmwareDir.
        File path = new File(firmwareDir + "/" + dir.getName());

        // Check if the path really exists, is a directory, and contains a valid version
        if ((version = findVersion(path)) != null)
        {
            // Look for stack files
            for (File file : path.listFiles())
            {
                // Each stack file is tagged with the directory's version, not one parsed from its
                // own name.
                if (isStackFile(file))
                    // Found stack firmware, add to list
                    files.add(new FirmwareInfo(file.getName(), file.getAbsolutePath(), version));
            }
        }

        return files;
    }

    /**
     * Determines whether the given File represents a valid application binary
     * @param file File to check
     * @return Whether or not the file matches the application pattern
     */
    private static boolean isAppFile(File file)
    {
        // A directory is rejected even if its name matches the pattern.
        if (file.isDirectory())
            return false;
        // For example, "R5BLE.03.03.app.gbl" and "R5BLE.03.03.app.ebl" both match. The pattern is
        // compiled on every call.
        final Pattern appPattern = Pattern.compile("^R5BLE.\\d+.\\d+.app.[e|g]bl$");
        final Matcher appMatcher = appPattern.matcher(file.getName());
        return appMatcher.matches();
    }

    private static boolean isStackFile(File file)
    {
        if (file.isDirectory())
            return false;
        // This is the same shape as the app pattern, with "stack" in place of "app".
        final Pattern stackPattern = Pattern.compile("^R5BLE.\\d+.\\d+.stack.[e|g]bl$");
        final Matcher stackMatcher = stackPattern.matcher(file.getName());
        return stackMatcher.matches();
    }

    /**
     * Looks for a version number in the given filename
     * @param file Filename from which to extract the version
     * @return Version, e.g. "0303" from "R5BLE.03.03.app.gbl" (returns <code>null</code> if no version could be found)
     */
    private static String extractVersion(File file)
    {
        if (file.isDirectory())
            return null;
        // Any R5BLE name with a word segment in the app or stack position qualifies. The first
        // digits-separator-digits run is kept and its dots removed: "R5BLE.03.03.app.gbl" gives
        // "03.03", then "0303".
        final Pattern fileDirpattern = Pattern.compile("^R5BLE.\\d+.\\d+.\\w+.[e|g]bl$");
        final Matcher versionMatcher = Pattern.compile("\\d+.\\d+").matcher(file.getName());

        // Compare the given filename with the directory pattern and look for a version in the name
        return fileDirpattern.matcher(file.getName()).matches() &&
               versionMatcher.find() ?
               versionMatcher.group(0).replace(".", "") :
               null;
    }

    public interface ResultCallback
    {
        void onComplete(ActionTask.Status operationStatus, UpdateResult result);
    }

    /**
     * Every hook is an empty default, so subclasses override only the ones they need.
     */
    public static abstract class UpdateCallback extends ActionTask.ProgressReporter
    {
        public enum UpdateState
        {
            /**
             * Codes do not follow declaration order, so use getCode() and never ordinal() where
             * the numeric value matters.
             */
            CONNECTING(0), AUTHENTICATING(1), SENDING_BOOTLOADER_FILE(6), WRITING_BOOTLOADER_FILE(7),
            SENDING_STACK_FILE(2), WRITING_STACK_FILE(3), SENDING_APP_FILE(4), WRITING_APP_FILE(5),
            UNKNOWN_STATE(99), SCANNING(8);
            final int code;
            UpdateState(int code)
            {
                this.code = code;
            }
            public int getCode()
            {
                return this.code;
            }
        }
        public void onProgress(int percent, float kbitPerSecond){}
        public void onStateChanged(UpdateState state){}
        public void onMessage(String message){}
        public void onWriteProgress(int percent, float kbitPerSecond){}
        public void onSendProgress(int percent, float kbitPerSecond){}
    }
}
