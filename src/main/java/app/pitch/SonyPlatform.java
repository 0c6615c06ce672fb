/*
 * Detects whether the device carries a vendor marker package and whether spatial AV processing is
 * held exclusively, keeping both answers in static flags. initialize delegates to detect, which
 * scans installed packages and queries an AudioManager parameter; isSpatialAvEnabled reports the
 * inverse of the exclusivity flag.
 */
package app.pitch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * Detect mobile to platform
 */
public abstract class SonyPlatform {

    public static boolean sonyPlatform = false;
    public static boolean spatialAvExclusive = false ;

    public static void detect(Context context){
        PackageManager pm = context.getPackageManager() ;
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            if ("com.sonyericsson.idd.agent".equals(packageInfo.packageName)){
                sonyPlatform = true ;
                SpatialLog.debug("package","mobile is sony platform");
                break ;
            }
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String result = audioManager.getParameters("somc-monitoring-supported");
        SpatialLog.debug("package","result "+result);
        // A reply ending in "1" sets exclusivity; null or any other reply leaves the flag as it
        // was, since detect never resets either flag to false.
        if (result!=null && result.endsWith("1")){
            spatialAvExclusive = true ;
            SpatialLog.debug("package","spatial av tool exclusive");
        }
    }

    public static void initialize(Context context){
        detect(context);
    }

    public static boolean isSpatialAvEnabled(){
        return !spatialAvExclusive;
    }
}
