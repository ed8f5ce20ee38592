/*
 * Posts the stored user to the portal's API. It then records the installed and latest version
 * codes and announces them with "VersionCallBroadCast". The organization id, employee id and email
 * all come from the shared preferences.
 */
package com.dornerio.adityabirla.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dornerio.adityabirla.Helpers.BroadcastUtility;
import com.dornerio.adityabirla.Helpers.CommonMethods;

import org.json.JSONObject;

/**
 * Sends the logged-in user to the portal's API; its answer names the latest app version
 */
public class TaskUpdateUser extends AsyncTask<String, Void, JSONObject> {

    private Context context;

    public void start(Context context) {
        // The application context outlives any activity, so the task can finish after its caller
        // is gone.
        this.context = context.getApplicationContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE);
        String employeeId = sharedPrefs.getString("SharedPrefKeyEmployeeId", null);
        // Nothing is sent before login
        if (employeeId == null) {
            return;
        }
        // A missing organization or email is sent as an empty value.
        String query = new Uri.Builder()
                .appendQueryParameter("organizationId", sharedPrefs.getString("SharedPrefKeyOrganizationId", ""))
                .appendQueryParameter("employeeId", employeeId)
                .appendQueryParameter("email", sharedPrefs.getString("SharedPrefKeyEmployeeEmail", ""))
                .build().getEncodedQuery();
        execute(query);
    }

    @Override
    protected JSONObject doInBackground(String... query) {
        return CommonMethods.callPortalApi(context, "api/user", query[0], true);
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // A failed call changes nothing and sends no broadcast.
        if (result == null) {
            return;
        }
        try {
            // versionCode is the installed build's code, read from the package manager.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Both codes are stored before the broadcast, so a receiver that reads them sees this
            // answer. latestVersion is -1 when the answer lacks it.
            context.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE).edit()
                    .putInt("SharedPrefKeyExistingVersionNumber", versionCode)
                    .putInt("SharedPrefKeyLatestVersionNumber", result.optInt("latestVersion", -1))
                    .commit();
            new BroadcastUtility(context).sendBroadcast("VersionCallBroadCast");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("version_error", e.toString());
        }
    }
}
