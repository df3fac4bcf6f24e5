package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.tools.Tools;

/**
 * Shows the URL of an additional content item inside the content frame.
 */
public class WebViewFragment extends AbstractMainFragment {

    private static final String ARG_CONTENTS = "contents";
    private static final String ARG_MENU_ITEM_ID = "menuItemId";

    public static WebViewFragment newInstance(AdditionalContent contents, int menuItemId) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_CONTENTS, contents);
        bundle.putInt(ARG_MENU_ITEM_ID, menuItemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public WebViewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        AdditionalContent contents = getArguments().getParcelable(ARG_CONTENTS);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);
        setToolbar(toolbar);
        toolbar.setTitle(Tools.getTitleForAdditionalContent(getParent(), contents));

        WebView webView = (WebView) view.findViewById(R.id.fragment_web_view_webView);
        // Links followed in the page stay in this view instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(contents.getValue());

        return view;
    }

    /**
     * Each content item has its own menu item, so the name differs per item.
     */
    @Override
    public String getName() {
        return "webView" + getMenuItemId();
    }

    @Override
    public int getMenuItemId() {
        return getArguments().getInt(ARG_MENU_ITEM_ID);
    }
}
