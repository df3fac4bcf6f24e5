/*
 * Builds the contact page from the runtime configuration in onCreateView. The toolbar and title
 * are set first. The logo, phone row and mail row are then each filled, or hidden when their value
 * is missing; the phone row is the exception and is always shown. Taps record a UI action name and
 * then hand off to the activity's call center and mail helpers.
 */
package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;

/**
 * Contact page of the provider: its logo, the call center number (tap dials) and the configured
 * mail address (tap writes a mail).
 */
public class ContactFragment extends AbstractMainFragment {

    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);

        // setToolbar has to run before setTitle, which writes to the stored toolbar.
        setToolbar((Toolbar) view.findViewById(R.id.fragment_toolbar));
        setTitle(R.string.menu_contact_title);

        ImageView logoImageView = (ImageView) view.findViewById(R.id.contact_imageView_logo);
        String contactLogoUrl = getRuntimeConfiguration().getGeneralConfiguration().getContactLogoUrl();
        // A null or empty url hides the image view instead of loading anything.
        if (contactLogoUrl != null && !contactLogoUrl.isEmpty()) {
            getParent().getVolleySingleton().loadImage(contactLogoUrl, logoImageView, R.drawable.menu_logo,
                    R.drawable.menu_logo);
        } else {
            logoImageView.setVisibility(View.GONE);
        }

        TextView phoneTextView = (TextView) view.findViewById(R.id.contact_textView_phone);
        // The phone row is never hidden, even when the call center number is empty.
        phoneTextView.setText(getParent().getCallcenterNumber());
        view.findViewById(R.id.contact_layout_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action name is set first, so it is already in place when the call center
                // handling runs.
                setLastUIAction("onContactPhoneClicked");
                onCallcenterButtonClicked();
            }
        });

        // final so the anonymous click listener below can capture it.
        final String emailAddress = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailAddress();
        View mailLayout = view.findViewById(R.id.contact_layout_mail);
        // A null or empty address hides the whole mail row, so no listener is attached.
        if (emailAddress != null && !emailAddress.isEmpty()) {
            ((TextView) view.findViewById(R.id.contact_textView_mail)).setText(emailAddress);
            mailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLastUIAction("onContactMailClicked");
                    getParent().sendDefaultMail(emailAddress);
                }
            });
        } else {
            mailLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public String getName() {
        // A fixed name replaces the class-name default of the base getName.
        return "contact";
    }

    @Override
    public int getMenuItemId() {
        // This menu item is checked while the contact page is the active fragment.
        return MainActivity.CONTACT_ID;
    }
}
