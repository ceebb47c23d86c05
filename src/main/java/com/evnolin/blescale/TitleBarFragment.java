/*
 * Inflates a subclass's layout and wires its two title buttons, a menu button and a message
 * button, to open the left and right drawers of the hosting activity. The subclass fixes all three
 * resource ids through the constructor. The layout must contain both ids. The activity must be a
 * MainFrameLayout, or the cast in a click handler fails when the button is tapped.
 */
package com.evnolin.blescale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A screen that MainFrameLayout swaps in with just its title bar, whose menu and message buttons
 * open the left and right drawers.
 */
abstract class TitleBarFragment extends Fragment {
    /**
     * Layout and button ids given by the subclass; they are read only in onCreateView.
     */
    private final int mLayout;
    private final int mMenuButton;
    private final int mMessageButton;

    TitleBarFragment(int layout, int menuButton, int messageButton) {
        mLayout = layout;
        mMenuButton = menuButton;
        mMessageButton = messageButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(mLayout, container, false);

        ImageButton menuBtn = (ImageButton) view.findViewById(mMenuButton);
        ImageButton mesBtn = (ImageButton) view.findViewById(mMessageButton);

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainFrameLayout)getActivity()).openLeftLayout();
            }
        });

        mesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainFrameLayout)getActivity()).openRightLayout();
            }
        });

        return view;
    }
}
