package com.evnolin.blescale;

/**
 * The second screen of the drawers: its title bar only.
 */
public class FragmentTwo extends TitleBarFragment {
    public FragmentTwo() {
        super(R.layout.fragment_two, R.id.menu_btn1, R.id.xiaoxi_btn1);
    }
}
