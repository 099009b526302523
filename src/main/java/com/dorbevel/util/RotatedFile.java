/*
 * Picks the file a standard stream is written to and decides when to switch to a new one. A static
 * block reads the size, file-count and daily-time limits from system properties once for all
 * instances; the constructor splits the given name into directory, base name and extension and
 * schedules the next daily switch. getNewFile prunes the oldest rotated files and returns a
 * timestamped name, isLimit reports whether the current file passed its size or the switch time,
 * and accept selects the files counted when pruning.
 */
package com.dorbevel.util;

import java.io.File;

class RotatedFile implements java.io.FilenameFilter
{
    private String filenameWOExt = "";
    private String longFilenameWOExt = "";
    private String extension = "";

    private File dir;
    private File baseFile;
    private File currentFile;

    /**
     * -1 means no limit, for the size as well as for the file count.
     */
    private static long maxFileSize = -1;
    private static int maxFileNumber = -1;
    private static java.util.Calendar rotateTime;

    private java.util.Calendar nextDate;

    /**
     * True once a rotate time or a file size limit was parsed; otherwise getNewFile always returns
     * the base file.
     */
    private static boolean isRotatable = false;

    static
    {
        double maxFileSizeDB = -1d;
        double maxDateDB = -1d;

        String maxFileSizeStr = System.getProperty("stdstream.filesize");
        if (maxFileSizeStr != null)
        {
            try
            {
                maxFileSizeDB = Double.parseDouble(maxFileSizeStr);
            }
            catch (NumberFormatException e)
            {
                System.err.println("[stdout/err rotation] Error on parsing \"stdstream.filesize\"" +
                                   " option: " + e.getMessage());
            }
        }

        String maxFileNumberStr = System.getProperty("stdstream.filenumber");
        if (maxFileNumberStr != null)
        {
            try
            {
                maxFileNumber = Integer.parseInt(maxFileNumberStr);
            }
            catch (NumberFormatException e)
            {
                System.err.println("[stdout/err rotation] Error on parsing \"stdstream.filenumber\"" +
                                   " option: " + e.getMessage());
            }
        }

        String rotateTimeStr = System.getProperty("stdstream.rotatetime");
        if (rotateTimeStr != null)
        {
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm");
            try
            {
                sdf.parse(rotateTimeStr);
                // The parsed hour and minute are read from the format's own calendar; later only
                // those two fields are used.
                rotateTime = sdf.getCalendar();
                isRotatable = true;
            }
            catch (java.text.ParseException pe)
            {
                System.err.println("[stdout/err rotation] Error on parsing \"stdstream.rotatetime\"" +
                                   " option: " + pe.getMessage());
            }
        }

        if (maxFileSizeDB > -1d)
        {
            // The property is in megabytes; e.g. "1.5" gives 1572864 bytes. A value of 0 is
            // accepted as well.
            maxFileSize = (long)(maxFileSizeDB * 1024 * 1024);
            isRotatable = true;
        }
    }

    public RotatedFile(String fileName)
    {
        parseFileName(fileName);
        initializeNextDate();
    }
    private void parseFileName(String fileName) {
        try
        {
            baseFile = new File(fileName);
            String longName = baseFile.getCanonicalPath();
            String shortName = baseFile.getName();
            dir = new File(longName.substring(0, longName.lastIndexOf(shortName)));

            // The extension keeps its dot; e.g. out.log gives extension ".log" and base name
            // "out", and a name without a dot gets an empty extension.
            int extIdx = shortName.lastIndexOf('.');
            if (extIdx > -1)
            {
                extension = shortName.substring(extIdx, shortName.length());
                filenameWOExt = shortName.substring(0,extIdx);
                longFilenameWOExt = longName.substring(0, longName.lastIndexOf(extension));
            }
            else
            {
                filenameWOExt = shortName;
                longFilenameWOExt = longName;
            }
        }
        catch (java.io.IOException e)
        {
            // On failure the name fields stay empty and dir stays null, which checkMaxFiles treats
            // as no files.
            System.err.println("[stdout/err rotation] IOException: " + baseFile + ":" + e.getMessage());
        }
    }
    private void initializeNextDate()
    {
        if (rotateTime != null)
        {
            nextDate = java.util.Calendar.getInstance();
            nextDate.set(java.util.Calendar.HOUR_OF_DAY, rotateTime.get(java.util.Calendar.HOUR_OF_DAY) );
            nextDate.set(java.util.Calendar.MINUTE, rotateTime.get(java.util.Calendar.MINUTE));
            nextDate.set(java.util.Calendar.SECOND,0);
            // If today's switch time has already passed, the first switch is tomorrow; e.g. with
            // 02:00 and a current time of 10:30, it is set one day ahead.
            if (nextDate.before(java.util.Calendar.getInstance()))
            {
                nextDate.add(java.util.Calendar.DATE, 1);
            }
        }
    }

    public File getNewFile()
    {
        if(isRotatable)
        {
            if (maxFileNumber > -1)
            {
                checkMaxFiles();
            }
            // The stamp goes between base name and extension, e.g. out.log becomes out_ followed
            // by the local year, month, day, hour, minute and second, then .log.
            currentFile = new File(longFilenameWOExt + getTimeStamp() + extension);
        }
        else
        {
            currentFile = baseFile;
        }
        return currentFile;
    }
    public File getCurrentFile()
    {
        return currentFile;
    }
    public File getBaseFile() {
         return baseFile;
     }

    private String getTimeStamp()
    {
        return (new java.text.SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss")).format(new java.util.Date());
    }

    public boolean isLimit()
    {
        boolean limit = false;
        // Check filesize
        if (maxFileSize > -1 && currentFile != null)
        {
            // Only checked once a current file exists; the size is compared in bytes.
            limit = currentFile.length() > maxFileSize;
        }
        if (nextDate != null &&  ( nextDate.getTimeInMillis() - System.currentTimeMillis() < 0 ))
        {
            limit = true;
            // Moving the switch time a day ahead makes the time limit fire once per day rather
            // than on every later check.
            nextDate.add(java.util.Calendar.DATE, 1);
        }
        return limit;
    }
    private void checkMaxFiles()
    {
        while (true)
        {
            File[] list = (dir == null) ? null : dir.listFiles(this);
            // Deletes the oldest matching file, by modification time, until fewer than
            // maxFileNumber remain, leaving room for the file about to be created; e.g. with a
            // limit of 3 and 4 matches, two are deleted.
            if (list != null && list.length > 0 && list.length >= maxFileNumber)
            {
                File oldest = list[0];
                for (int i = 1; i < list.length; i++)
                {
                    if (list[i].lastModified() < oldest.lastModified())
                    {
                        oldest = list[i];
                    }
                }
                if (!oldest.delete())
                {
                    // A failed delete ends the loop, since the same file would otherwise be picked
                    // again forever.
                    break;
                }
            }
            else
            {
                break;
            }
        }
    }
    public static boolean isRotatable()
    {
        return isRotatable;
    }
    public boolean accept(File dir, String name)
    {
        // The unrotated base file and its rotated copies (base name, "_yyyy_MM_dd_HH_mm_ss" stamp,
        // extension) match; other files of the directory do not.
        if (name.equals(filenameWOExt + extension) || name.matches(java.util.regex.Pattern.quote(filenameWOExt)
            + "_\\d{4}(_\\d\\d){5}" + java.util.regex.Pattern.quote(extension))) return true;
        return false;
    }
}
