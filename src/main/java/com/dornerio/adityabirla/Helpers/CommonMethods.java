/*
 * Static helpers for the page's features: an image picker with a camera option, the storage
 * permission check, Facebook share content and its result broadcasts, and the portal API call.
 * callPortalApi reads the app's url setting and access token from the shared preferences. It does
 * blocking network I/O, so TaskFetchContent and TaskUpdateUser call it from doInBackground. Picker
 * and permission results come back to the activity by request code, not from these methods.
 */
package com.dornerio.adityabirla.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class CommonMethods {

    /**
     * Holds exactly one of the two contents. createFacebookShareContent sets sharePhotoContent for
     * a photo and shareLinkContent otherwise, leaving the other null.
     */
    public static class ShareContentClass {
        public ShareLinkContent shareLinkContent;
        public SharePhotoContent sharePhotoContent;
    }

    /**
     * Starts the chooser of a picked file or a camera shot for request code 1; returns the "file:"
     * uri of the camera's new image file, or the given one when no file could be made
     */
    public static String openDialogFileChooser(Activity activity, String cameraPhotoPath) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // The camera writes into a new empty file with a unique name, such as img_123.jpg, in
            // the public Pictures folder. mkdirs creates that folder when it is missing.
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            storageDir.mkdirs();
            File photoFile = File.createTempFile("img_", ".jpg", storageDir);
            cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
            // The camera app gets a FileProvider content uri with the authority packageName +
            // ".fileprovider" and the write grant below. The returned path keeps the plain "file:"
            // form for the caller.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile));
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IOException e) {
            Log.e("file_chooser", e.toString());
            // Without a file the camera option is dropped, and the chooser offers only picking an
            // image.
            takePictureIntent = null;
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "Image Chooser");
        // EXTRA_INITIAL_INTENTS puts the camera beside the apps that can answer GET_CONTENT for
        // images.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                takePictureIntent == null ? new Intent[0] : new Intent[]{takePictureIntent});
        activity.startActivityForResult(chooserIntent, 1);
        // The caller must keep this value to find the camera shot when the result for request code
        // 1 arrives.
        return cameraPhotoPath;
    }

    /**
     * True when storage may be written; else asks the user for it with that request code
     */
    public static boolean requestPermissionFromUser(Activity activity, int requestCode) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // False only means the request was made. The user's answer arrives later in the activity's
        // onRequestPermissionsResult with requestCode.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public static String getFileNameFromUrl(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    public static List<String> getInstalledAppsPackageNameList(Context context) {
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            packageNames.add(packageInfo.packageName);
        }
        return packageNames;
    }

    /**
     * Facebook content of a link or of the image file at a path; campaigns carry a hashtag as
     * their text, posts a quote
     */
    public static ShareContentClass createFacebookShareContent(String type, String linkOrPath, String text, boolean photo) {
        ShareContentClass content = new ShareContentClass();
        ShareHashtag hashtag = null;
        // A type such as "campaign_12" puts the text in a hashtag, e.g. "#Launch"; any other type
        // leaves the hashtag null.
        if (type.startsWith("campaign")) {
            hashtag = new ShareHashtag.Builder().setHashtag(text).build();
        }

        if (photo) {
            // BitmapFactory.decodeFile reads the whole image at linkOrPath into memory.
            SharePhoto sharePhoto = new SharePhoto.Builder()
                    .setBitmap(BitmapFactory.decodeFile(linkOrPath))
                    .build();
            content.sharePhotoContent = new SharePhotoContent.Builder()
                    .addPhoto(sharePhoto)
                    .setShareHashtag(hashtag)
                    .build();
        } else {
            // The text becomes either the quote or the hashtag, never both. With type "post" and
            // text "Great read", the quote is "Great read" and no hashtag is set.
            content.shareLinkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(linkOrPath))
                    .setQuote(hashtag == null ? text : null)
                    .setShareHashtag(hashtag)
                    .build();
        }
        return content;
    }

    public static FacebookCallback<Sharer.Result> getCallbackForFacebookShare(Context context) {
        final BroadcastUtility broadcastUtility = new BroadcastUtility(context);
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                broadcastUtility.sendBroadcast("facebook_share_done");
            }

            // A cancelled share sends nothing, so receivers hear only of success or error.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("facebook_share", error.toString());
                broadcastUtility.sendBroadcast("facebook_error");
            }
        };
    }

    /**
     * Calls the portal's API at the app's url setting with the stored access token, as a GET with
     * the query or a POST of it; null when the call fails
     */
    public static JSONObject callPortalApi(Context context, String path, String query, boolean post) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("SharedPrefsKey", Context.MODE_PRIVATE);
        Uri.Builder apiUrl = Uri.parse(sharedPrefs.getString("SharedPrefKeyApplicationUrl", "https://mobile-portal.example/"))
                .buildUpon().appendEncodedPath(path);
        try {
            // A GET puts the already encoded query after "?". A POST leaves the url bare and sends
            // the query as the form body.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    (post ? apiUrl : apiUrl.encodedQuery(query)).build().toString()).openConnection();
            // With no stored token the header is just "Bearer ".
            connection.setRequestProperty("Authorization", "Bearer " + sharedPrefs.getString("access_token", ""));
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(query.getBytes("UTF-8"));
                output.close();
            }
            // The delimiter \A matches only at the start of the input, so next() returns the whole
            // body as one token.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject answer = new JSONObject(scanner.next());
            scanner.close();
            return answer;
        } catch (IOException | JSONException e) {
            Log.e("portal_api", path + ": " + e);
            return null;
        }
    }
}
