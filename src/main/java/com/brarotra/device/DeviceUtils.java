/*
 * Static helpers that read device details for the Unity side: a CPU hardware description from
 * /proc/cpuinfo and Build.HARDWARE, the default locale's country, the maximum frequency of cpu0, a
 * comma-separated battery snapshot, and a random ID kept in a hidden folder on external storage.
 * GetDeviceID and MonitorBatteryState depend on UnityPlayer.currentActivity being set. GetDeviceID
 * also needs write-storage permission, and it reads the ID file back on later calls so the same ID
 * is returned across launches. Most failures are caught and turned into empty, null or default
 * results rather than thrown.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils
{
    /**
     * Leaf name of the ID file; GetFolder() already ends in a slash, so the two are simply
     * concatenated.
     */
    private static final String DeviceIdFileName = "dvid";

    /**
     * Returns the "hardware" line of /proc/cpuinfo and Build.HARDWARE, joined by "&".
     *
     * @return The joined description, or an empty string if reading failed
     */
    public static String GetCPU()
    {
        String result = "";
        try
        {
            // Slot 0 receives the first cpuinfo line that mentions "hardware" and slot 1 receives
            // Build.HARDWARE; if no line matches, slot 0 stays empty and the result starts with
            // "&".
            String[] array = new String[]{"", ""};
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                // The match is case-insensitive, so both "Hardware" and "hardware" lines are
                // accepted.
                if(line.toLowerCase().indexOf("hardware") != -1)
                {
                    array[0] = line;
                    break;
                }
            }
            array[1] = Build.HARDWARE;
            bufferedReader.close();
            return array[0] + "&" + array[1];
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Reached only when reading cpuinfo threw; a successful read returns from inside the try.
        return result;
    }


    /**
     * Returns the country code of the default locale, which is an empty string when that locale
     * has no country.
     */
    public static String GetCountry()
    {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    /**
     * Returns the UUID string stored in the ID file, generating and saving one on first use.
     * Returns null when there is no current activity, when write permission is missing, or when a
     * new ID cannot be written.
     */
    public static String GetDeviceID()
    {
        String result = null;
        final Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                // The permission request is queued on the UI thread, and this call returns null at
                // once without waiting for the user's answer, so a later call may succeed.
                UnityPlayer.currentActivity.runOnUiThread(new StoragePermissionRequest(activity));

                return result;
            }

            String filePath = GetFolder() + DeviceIdFileName;
            File file = new File(filePath);

            // With no ID file yet, only the folder is created here; result stays null, so the
            // generate-and-save block below runs.
            if (!file.exists())
            {
                String folder = GetFolder();
                File folderFile = new File(folder);
                if(!folderFile.exists())
                {
                    folderFile.mkdirs();
                }
            }
            else
            {
                try
                {
                    InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file));
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    StringBuilder lineBuilder = new StringBuilder();
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null)
                    {
                        // Lines are joined without separators, so a single-line UUID reads back
                        // unchanged.
                        lineBuilder.append(line);
                    }
                    result = lineBuilder.toString();
                    bufferedReader.close();
                    inputStreamReader.close();
                }
                catch (Exception e)
                {
                    // A failed read leaves result null, which makes the block below overwrite the
                    // file with a new UUID.
                    e.printStackTrace();
                }
            }

            // A new UUID is written here; if the write fails the method returns null, so it never
            // hands out an ID that was not saved.
            if (result == null)
            {
                result = UUID.randomUUID().toString();
                try
                {
                    if(!file.exists())
                    {
                        file.createNewFile();
                    }
                    // FileWriter without the append flag truncates the file, so any old content is
                    // replaced.
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
                    bufferedWriter.write(result);
                    bufferedWriter.close();
                }
                catch (Exception e)
                {
                    result = null;
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private static String GetFolder()
    {
        // The folder name starts with a dot and ends with "/", so file names can be appended to it
        // directly.
        return Environment.getExternalStorageDirectory().getPath() + "/.brarotra/";
    }

    /**
     * Reads cpu0's cpuinfo_max_freq from sysfs and parses it as an int; when the file is missing
     * or unreadable it returns the fixed value 1600000.
     */
    public static int GetMaxCpuFreq()
    {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try
        {
            fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            bufferedReader = new BufferedReader(fileReader);
            // trim drops surrounding whitespace so that parseInt sees only the digits.
            String line = bufferedReader.readLine().trim();
            return Integer.parseInt(line);
        }
        catch (FileNotFoundException e)
        {
            return 1600000;
        }
        catch (IOException e)
        {
            return 1600000;
        }
        finally
        {
            // Both readers are closed in finally on every return path, and any errors from close
            // are ignored.
            if (fileReader != null)
            {
                try
                {
                    fileReader.close();
                }
                catch (IOException e)
                {
                }
            }

            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Reads the last battery broadcast and returns level, scale, status, health, voltage and
     * temperature as raw integers joined by commas; any missing extra reads as 0. Unlike the other
     * helpers, this is an instance method.
     */
    public String MonitorBatteryState()
    {
        if(UnityPlayer.currentActivity == null)
        {
            return "";
        }

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver subscribes to nothing; it only returns the current sticky
        // ACTION_BATTERY_CHANGED intent.
        Intent batteryStatus = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        return level + "," + scale + "," + status +"," + health + "," + voltage + "," + temperature;
    }
}
