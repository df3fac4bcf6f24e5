package com.zendavio.basebookingapp.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a social profile in its app when one is installed, otherwise in the browser. Throws
 * ActivityNotFoundException when neither can be opened.
 */
public class SocialIntentOpener {

    public static void openFacebook(String facebookPageId, Activity activity) {
        open(activity, "fb://page/" + facebookPageId, "https://www.facebook.com/" + facebookPageId);
    }

    public static void openTwitter(String twitterName, Activity activity) {
        open(activity, "twitter://user?screen_name=" + twitterName, "https://twitter.com/" + twitterName);
    }

    public static void openGPlus(String googlePlusId, Activity activity) {
        // The app, when installed, takes this link itself.
        open(activity, null, "https://plus.google.com/" + googlePlusId);
    }

    public static void openInstagram(String instagramName, Activity activity) {
        open(activity, "instagram://user?username=" + instagramName, "https://www.instagram.com/" + instagramName);
    }

    private static void open(Activity activity, String appUri, String webUrl) {
        if (appUri != null) {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
            if (appIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(appIntent);
                return;
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }
}
