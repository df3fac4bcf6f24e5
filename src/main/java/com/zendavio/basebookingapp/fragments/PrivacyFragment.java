/*
 * Shows the privacy policy in one of two mutually exclusive views: a web view loading the
 * configured privacy URL, or, when no URL is set, a scrolling text view filled with HTML read from
 * the app assets. When the runtime configuration enables analytics, a switch above the policy
 * shows and changes the analytics preference stored through CacheAdapter. Everything is built once
 * in onCreateView.
 */
package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Fragment for displaying the app privacy policy / agreement.
 */
public class PrivacyFragment extends AbstractMainFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);

        // toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);
        setToolbar(toolbar);
        setTitle(R.string.title_activity_privacy);

        SwitchCompat switchUseAnalytics = (SwitchCompat) view.findViewById(R.id.privacy_switch_enable_analytics);
        // The switch appears only when analytics is configured. Its starting state comes from the
        // cached preference, and each toggle writes the new value back through
        // onUseAnalyticsChanged.
        if (getRuntimeConfiguration().getAnalyticsConfiguration().useAnalytics()) {
            switchUseAnalytics.setVisibility(View.VISIBLE);
            switchUseAnalytics.setChecked(CacheAdapter.getUseAnalytics(getParent()));
            switchUseAnalytics.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                     onUseAnalyticsChanged(isChecked);
                 }
             }
            );
        } else {
            switchUseAnalytics.setVisibility(View.GONE);
        }

        View scrollView = view.findViewById(R.id.privacy_scrollView);
        WebView webView = (WebView) view.findViewById(R.id.privacy_webView);

        // Web content
        String privacyUrl = getRuntimeConfiguration().getGeneralConfiguration().getPrivacyUrl();
        // A null or empty URL falls through to the local asset branch. Each branch hides the view
        // it does not use, so only one of the scroll view and web view is visible.
        if (privacyUrl != null && ! privacyUrl.isEmpty()) {
            scrollView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(privacyUrl);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            // Local privacy html from the assets
            TextView tv = (TextView) view.findViewById(R.id.privacy_textView);
            // Makes links inside the HTML set below clickable; without it the spans from
            // Html.fromHtml would display but not respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            InputStream textStream = null;
            try {
                // The file name follows the device language: for language "de" this opens
                // "privacy_de.html". If that asset is missing, the IOException leads to
                // "privacy.html". If both fail, textStream stays null.
                String filename = "privacy_" + Locale.getDefault().getLanguage() + ".html";
                textStream = getParent().getAssets().open(filename);
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    textStream = getParent().getAssets().open("privacy.html");
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // Reached with null only when neither asset could be opened. The else branch then
            // shows a fixed message instead of the policy.
            if (textStream != null)
                try {
                    StringBuilder buf = new StringBuilder();
                    BufferedReader in =
                            new BufferedReader(new InputStreamReader(textStream, "UTF-8"));
                    String str;

                    // readLine drops line terminators, so each line gets a newline back; HTML reads
                    // it as a space, and words at a line break stay apart.
                    while ((str = in.readLine()) != null) {
                        buf.append(str).append('\n');
                    }

                    in.close();
                    tv.setText(Html.fromHtml(buf.toString()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            else {
                tv.setText("Something horribly happened!");
            }
        }

        return view;
    }

    /**
     * Only stores the new choice in the cache. The current UI action is recorded first.
     */
    private void onUseAnalyticsChanged(boolean checked) {
        setLastUIAction("onUseAnalyticsChanged");
        CacheAdapter.setUseAnalytics(getParent(), checked);
    }

    @Override
    public String getName() {
        return "privacy";
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.PRIVACY_ID;
    }
}
