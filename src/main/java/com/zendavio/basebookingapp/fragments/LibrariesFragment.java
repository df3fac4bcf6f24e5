/*
 * Shows a plain list of text rows from a string-array resource under the fragment's own toolbar
 * and title. onCreateView builds the view on each creation, while getName and getMenuItemId return
 * constants that identify this screen to its base class.
 */
package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;

/**
 * Lists the open-source libraries the app uses, each with its licence.
 */
public class LibrariesFragment extends AbstractMainFragment {

    public LibrariesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_libraries, container, false);

        setToolbar((Toolbar) view.findViewById(R.id.fragment_toolbar));
        setTitle(R.string.menu_open_source_licences_title);

        ListView listView = (ListView) view.findViewById(R.id.libraries_listView);
        // Each array entry becomes one row, drawn with the platform's single-text-line layout.
        listView.setAdapter(new ArrayAdapter<>(getParent(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.libraries_entries)));

        return view;
    }

    @Override
    public String getName() {
        return "libraries";
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.LICENSES_ID;
    }
}
