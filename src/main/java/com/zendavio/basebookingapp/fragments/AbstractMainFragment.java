package com.zendavio.basebookingapp.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;

/**
 * Base of the fragments shown in the content frame of MainActivity. Each brings its own toolbar,
 * whose navigation icon opens the drawer.
 */
public abstract class AbstractMainFragment extends AbstractWebserviceFragment {

    private Toolbar toolbar;

    public AbstractMainFragment() {
    }

    @Override
    public MainActivity getParent() {
        return (MainActivity) super.getParent();
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        int color = getResources().getColor(R.color.actionbar_text);
        toolbar.setTitleTextColor(color);
        Drawable drawableMenu = getResources().getDrawable(R.drawable.ic_action_menu);
        if (drawableMenu != null) {
            drawableMenu.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        toolbar.setNavigationIcon(drawableMenu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParent().openDrawer();
            }
        });
    }

    /**
     * The toolbar must have been set before.
     */
    public void setTitle(int stringRes) {
        toolbar.setTitle(stringRes);
    }
}
