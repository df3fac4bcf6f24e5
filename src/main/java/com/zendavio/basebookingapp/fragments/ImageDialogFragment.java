package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

/**
 * Shows the image of the hosting screen enlarged. The host fills the view through its
 * loadImage(ImageView).
 */
public class ImageDialogFragment extends DialogFragment {

    public ImageDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature has to be requested before the content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_image_dialog, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.fragment_image_dialog_imageView);
        ((AbstractWebserviceActivity) getActivity()).loadImage(imageView);
        return v;
    }
}
