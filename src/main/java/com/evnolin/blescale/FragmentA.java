package com.evnolin.blescale;

/**
 * Screen A of the drawers: its title bar only.
 */
public class FragmentA extends TitleBarFragment {
    public FragmentA() {
        super(R.layout.fragment_a, R.id.menu_btn_a, R.id.xiaoxi_btn_a);
    }
}
