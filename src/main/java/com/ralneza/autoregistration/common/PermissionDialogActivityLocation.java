/*
 * Drives a single-permission request screen that closes as soon as it has an answer. onCreate
 * saves the "PermissionName" intent extra and tests ACCESS_FINE_LOCATION. If that is granted, the
 * screen finishes after a toast; otherwise permissionCheck asks for the permission, directly or
 * behind an explanation dialog, with a different request code per path. onRequestPermissionsResult
 * branches on that code: it finishes, or it offers to open this app's settings when the system
 * will no longer prompt. The static fields are shared by all instances, so a later launch replaces
 * the activity and name that pending dialogs and callbacks use.
 */
package com.ralneza.autoregistration.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.ralneza.autoregistration.R;

import java.util.ArrayList;

public class PermissionDialogActivityLocation extends Activity {

    /**
     * Assigned in onCreate; the listeners and the result callback call finish on it, and as a
     * static it holds the latest instance.
     */
    private static Activity mActivity;
    private static String READ_PHONE_STATE = android.Manifest.permission.READ_PHONE_STATE;
    private static String SEND_SMS = android.Manifest.permission.SEND_SMS;
    private static String ACCESS_FINE_LOCATION = android.Manifest.permission.ACCESS_FINE_LOCATION;
    public static final int MY_PERMISSION_REQUEST_RECEIVE_CAIVS = 1;
    public static final int MY_PERMISSION_REQUEST_RECEIVE_CAIVS_AGAIN = MY_PERMISSION_REQUEST_RECEIVE_CAIVS+1;

    /**
     * Overwritten from the intent on every onCreate; the rationale checks and requests all use
     * this value.
     */
    private static String PermissionName = "";
    private static String[] PermissionRequest = {SEND_SMS,ACCESS_FINE_LOCATION,READ_PHONE_STATE};
    private static int PermissionCount = PermissionRequest.length;
    private static ArrayList<String> PermissionList = new ArrayList<>();
    private static String TAG = "CAIVS";

    /**
     * Walks PermissionRequest in order and adds to PermissionList each permission the app does not
     * yet hold, without requesting any.
     */
    private void RequestPermission(){

        for(int i = 0; i < PermissionCount; i++){

            if(ContextCompat.checkSelfPermission(this, PermissionRequest[i]) != PackageManager.PERMISSION_GRANTED){
                PermissionList.add(PermissionRequest[i]);
            }
        }


    }

    /*Request Permission after user try to deny it */
    private void permissionCheck(){

        // True when an earlier denial still allows prompting, so the user first gets an
        // explanation and the system dialog opens only if they press OK.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                PermissionName)) {

            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.

            Log.i(TAG, "[CAIVS]Caivs Devices Location Check PermissionName"+PermissionName);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.fih_no_permission)).setTitle(getString(R.string.app_name));
            builder.setPositiveButton(getString(R.string.fih_permission_ok), new DialogInterface.OnClickListener() {

                // The AGAIN code routes the result to the branch that just closes the screen,
                // granted or not.
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button

                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{PermissionName},
                            MY_PERMISSION_REQUEST_RECEIVE_CAIVS_AGAIN);

                }});

            builder.show();

        } else {

            // No explanation needed, we can request the permission.

            ActivityCompat.requestPermissions(mActivity,
                    new String[]{PermissionName},
                    MY_PERMISSION_REQUEST_RECEIVE_CAIVS);

            // MY_PERMISSION_REQUEST_RECEIVE_CAIVS is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("Caivs", "Start PermissionDialogActivityLocation");
        super.onCreate(savedInstanceState);
        // Must run before permissionCheck, which requests this name; a missing extra gives null.
        PermissionName = getIntent().getStringExtra("PermissionName");

        // Needed before permissionCheck, which hands mActivity to requestPermissions. The grant
        // test below is fixed to ACCESS_FINE_LOCATION, while requests use PermissionName, so the
        // two match only when the caller passes that permission.
        mActivity = this;

        //Check if it get location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){

            //Check Permission,if user had denied it, pop up permission dialog again
            permissionCheck();

        }else{
            // No request is made when the permission is already held; a toast is shown and the
            // screen closes.
            Toast.makeText(this, getString(R.string.fih_permission_allow), Toast.LENGTH_SHORT).show();

            Log.i(TAG, "[CAIVS] Already allowed Location permission");

            mActivity.finish();
        }


    }


    /**
     * Only grantResults[0] is checked, since every request here names exactly one permission; a
     * cancelled request returns an empty array and is treated as a denial.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_RECEIVE_CAIVS:
            {


                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    mActivity.finish();
                }else{
                    // Following a denial, true means the user can still be prompted later, so the
                    // screen simply closes. False means prompting is now suppressed, so the dialog
                    // offers the app's settings page instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            PermissionName)) {

                        mActivity.finish();

                    } else {

                        // Permission denied without rationale: offer to open the app settings.

                        new AlertDialog.Builder(this)
                                .setMessage(R.string.fih_permission_set_permission)
                                .setPositiveButton(R.string.fih_permission_set,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                Intent i = new Intent();
                                                // The "package" URI built from getPackageName()
                                                // makes the settings action open this app's details
                                                // page.
                                                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                i.setData(Uri
                                                        .fromParts(
                                                                "package",
                                                                getPackageName(),
                                                                null));
                                                startActivity(i);

                                                // Finishing after starting settings means this
                                                // screen is not left waiting underneath.
                                                mActivity.finish();
                                            }

                                        }).setNegativeButton(R.string.fih_permission_no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mActivity.finish();
                                            }
                                        }).show();

                    }
                }
                // The return stops control from running into the next case label.
                return;
            }

            // Only the explanation dialog's OK button uses this code; the outcome is ignored and
            // the screen closes either way.
            case MY_PERMISSION_REQUEST_RECEIVE_CAIVS_AGAIN:{

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted

                    mActivity.finish();
                }else{

                    mActivity.finish();
                }
            }

        }
    }




}
