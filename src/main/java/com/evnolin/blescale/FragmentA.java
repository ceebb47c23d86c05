package com.evnolin.blescale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A screen that MainFrameLayout swaps in: just its title bar, whose buttons open the drawers.
 */
public class FragmentA extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_a, container, false);

        ImageButton menuBtn = (ImageButton) view.findViewById(R.id.menu_btn_a);
        ImageButton mesBtn = (ImageButton) view.findViewById(R.id.xiaoxi_btn_a);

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
