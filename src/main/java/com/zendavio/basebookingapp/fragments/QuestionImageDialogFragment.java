/*
 * Dialog that shows one image belonging to a question and lets the user delete it after a yes/no
 * confirmation. newInstance packs the question definition and image URI into the arguments, and
 * onCreateView reads them back, loads the image with Picasso and wires the delete icon. A
 * confirmed delete dismisses the dialog and reports the definition and URI to the hosting
 * QuestionActivity.
 */
package com.zendavio.basebookingapp.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.QuestionActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.squareup.picasso.Picasso;

public class QuestionImageDialogFragment extends DialogFragment {

    private QuestionDefinition qd;
    private String uri;

    /**
     * Values go into the arguments bundle rather than fields, so they are still there when the
     * framework recreates the fragment.
     */
    public static QuestionImageDialogFragment newInstance(QuestionDefinition qd, String uri) {
        QuestionImageDialogFragment instance = new QuestionImageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("qd", qd);
        bundle.putString("uri", uri);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * The dialog must be hosted by a QuestionActivity; any other host makes this cast throw
     * ClassCastException.
     */
    private QuestionActivity getParentActivity() {
        return (QuestionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fields are filled only here, so qd and uri are null until the view has been created.
        qd = (QuestionDefinition) getArguments().getSerializable("qd");
        uri = getArguments().getString("uri");

        // Removes the dialog's title bar. A window feature must be requested before content is
        // added, hence before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.fragment_question_image_dialog, container, false);

        ImageView iv = (ImageView) v.findViewById(R.id.fragment_question_image_dialog_imageView_image);
        Picasso.with(getParentActivity()).load(uri).into(iv);

        ImageView iv_delete = (ImageView) v.findViewById(R.id.fragment_question_image_dialog_imageView_delete);
        Tools.paintImageInView(iv_delete, getParentActivity().getResources().getColor(R.color.accent));
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteClicked();
            }
        });

        return v;
    }

    /**
     * Dismisses the dialog first, then hands the same definition and URI to the activity to act
     * on.
     */
    public void delete() {
        dismiss();
        getParentActivity().onDeleteImageClicked(qd, uri);
    }

    private void onDeleteClicked() {
        // Confirmation uses the activity's dialog style; choosing no closes only this confirmation
        // and keeps the image dialog open.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getParentActivity().getDialogStyle());
        builder.setTitle(getString(R.string.question_image_delete_question));
        builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
