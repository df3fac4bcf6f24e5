/*
 * Edits the stored map layout: map mode, traffic overlay and which optional layers are visible.
 * The screen starts from the saved MapLayout. It builds one checkbox per available layer. The
 * checkbox listeners edit a shared list of layer ids in place. On OK a new MapLayout is built from
 * the radio buttons, the traffic box and that list, saved through CacheAdapter, and the screen
 * finishes with RESULT_OK.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.MapLayout;

import java.util.ArrayList;

public class MapLayoutSettingActivity extends AbstractWebserviceActivity {

    private RadioButton radioButtonNormal;
    private RadioButton radioButtonHybrid;
    private RadioButton radioButtonSatellite;
    private CheckBox checkBoxTraffic;

    /**
     * Ids of the layers currently ticked: seeded from the saved layout, changed by the layer
     * checkbox listeners, and handed to the new MapLayout on OK.
     */
    private ArrayList<Integer> checkedLayersList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_layout_setting);
        initializeViews();
    }

    @Override
    protected void onBaseInitialized() {

    }

    private void initializeViews() {
        radioButtonNormal = (RadioButton) findViewById(R.id.map_layout_radioButton_normal);
        radioButtonHybrid = (RadioButton) findViewById(R.id.map_layout_radioButton_hybrid);
        radioButtonSatellite = (RadioButton) findViewById(R.id.map_layout_radioButton_satellite);
        checkBoxTraffic = (CheckBox) findViewById(R.id.map_layout_checkBox_traffic);

        MapLayout mapLayout = getMapLayout();

        // A mode not listed here leaves every radio button unchecked, which onOkClicked then
        // treats as Normal.
        switch (mapLayout.getMapMode()) {
            case Normal:
                radioButtonNormal.setChecked(true);
                break;
            case Satellite:
                radioButtonSatellite.setChecked(true);
                break;
            case Hybrid:
                radioButtonHybrid.setChecked(true);
                break;
        }

        checkBoxTraffic.setChecked(mapLayout.isShowTraffic());


        ArrayList<Layer> layers = getLayers();

        checkedLayersList = mapLayout.getVisibleMapLayers(layers);
        if (layers.size() > 0) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.map_layout_map_layers_list);
            for (final Layer layer : layers) {
                AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
                // The layer's title name is looked up as a string resource name in this package.
                checkBox.setText(getResources().getIdentifier(layer.getTitleName(), "string", getPackageName()));
                // The initial state is set before the listener is attached, so it does not fire
                // and add an id that is already in the list.
                checkBox.setChecked(checkedLayersList.contains(layer.getId()));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            // The listener only fires on a real change, so an id is added once per
                            // tick and removed once per untick.
                            checkedLayersList.add(Integer.valueOf(layer.getId()));
                        } else {
                            // remove by value, not by index
                            checkedLayersList.remove(Integer.valueOf(layer.getId()));
                        }
                    }
                });
                linearLayout.addView(checkBox);
            }
        } else {
            // With no layers, the whole layer section is hidden instead of showing an empty list.
            findViewById(R.id.map_layout_map_layers_layout).setVisibility(View.GONE);
        }
    }

    public void onOkClicked(View view) {
        setLastUIAction("onOkClicked");

        // Normal is the default; a checked Hybrid or Satellite button overrides it.
        MapMode mapMode = MapMode.Normal;
        if (radioButtonHybrid.isChecked())
            mapMode = MapMode.Hybrid;
        if (radioButtonSatellite.isChecked())
            mapMode = MapMode.Satellite;

        MapLayout mapLayout = new MapLayout(mapMode, checkBoxTraffic.isChecked(), checkedLayersList);

        // The layout is persisted here; the caller only gets RESULT_OK and must read the layout
        // back itself.
        CacheAdapter.setMapLayout(this, mapLayout);

        Intent i = getIntent();
        setResult(RESULT_OK, i);
        finish();
        useSlideDownTransition();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

}
