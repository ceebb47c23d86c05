package com.evnolin.blescale;

/**
 * Screen B of the drawers: its title bar only.
 */
public class FragmentB extends TitleBarFragment {
    public FragmentB() {
        super(R.layout.fragment_b, R.id.menu_btn_b, R.id.xiaoxi_btn_b);
    }
}
