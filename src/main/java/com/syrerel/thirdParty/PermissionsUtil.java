/*
 * Asks the user for fine and coarse location permission and interprets the answer. requestLocation
 * starts the request only when fine location is not yet granted. The activity must forward its
 * permission result to onRequestPermissionsResult, which reports 1 or 0 to
 * requestLocationCallback. init must supply the activity first.
 */
package com.syrerel.thirdParty;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class PermissionsUtil {

    private Activity activity=null;

    /**
     * Request code that ties the system's answer back to the location request; other codes are
     * ignored.
     */
    public static final int rquestCodeLocation=100;

    private String[] permissionsLocation = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static PermissionsUtil _instance;
    public  static PermissionsUtil getInstance(){
        if(_instance ==null){
            _instance = new PermissionsUtil();
        }

        return  _instance;
    }

    public void init(Activity act)
    {
        activity = act;
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case rquestCodeLocation:
                // Every permission must be granted for 1; one denial, or an empty result such as
                // an interrupted dialog, reports 0.
                if(grantResults.length>0){
                    for (int i = 0; i < grantResults.length; i++){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                            Log.d("request permisstion","fail");
                            requestLocationCallback( 0);
                            return;
                        }
                    }
                    requestLocationCallback( 1);
                }else {
                    requestLocationCallback( 0);
                }
                break;
            default:
                break;
        }
    }

    public void requestLocation(){
        if (ActivityCompat.checkSelfPermission(activity,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity, permissionsLocation, rquestCodeLocation);
        }
    }

    public  void  requestLocationCallback(int state)
    {
    }
}
