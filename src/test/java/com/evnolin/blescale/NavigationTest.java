/*
 * Drives the start screen and the two drawers through real clicks and then checks where the user
 * ends up. Host.start gives a fresh MainFrameLayout before each test. click() performs a tap and
 * then lets the drawer animation finish. toggles() and isOpen() build on click() to check each
 * drawer's state. Each screen has its own title button ids, so a walk across screens must follow
 * them.
 */
package com.evnolin.blescale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen, the drawers' navigation and the exit question. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final int LEFT = R.id.main_left_drawer_layout;
    private static final int RIGHT = R.id.main_right_drawer_layout;

    private MainFrameLayout activity;

    @Before
    public void start() {
        // Runs before each test, so every test begins on the start screen with both drawers
        // closed.
        activity = Host.start();
    }

    @Test
    public void startShowsScaleScreenWhoseTitleButtonsToggleTheDrawers() {
        // The start screen's menu button toggles the left drawer and its message button toggles
        // the right one.
        assertEquals(TestFragment.class, Host.screen(activity).getClass());
        toggles(R.id.menu_btn, LEFT);
        toggles(R.id.xiaoxi_btn, RIGHT);
    }

    @Test
    public void drawerButtonsShowTheirScreenAndCloseTheDrawer() {
        // drawer button, its drawer, then the title buttons of the screen it shows
        int[][] routes = {
                {R.id.btn02, LEFT, R.id.menu_btn1, R.id.xiaoxi_btn1},
                {R.id.btn03, LEFT, R.id.menu_btn_ota, R.id.xiaoxi_btn_ota},
                {R.id.btna, RIGHT, R.id.menu_btn_a, R.id.xiaoxi_btn_a},
                {R.id.btnb, RIGHT, R.id.menu_btn_b, R.id.xiaoxi_btn_b},
                {R.id.btn01, LEFT, R.id.menu_btn, R.id.xiaoxi_btn}};
        Class<?>[] screens = {FragmentTwo.class, OtaUpdateActivity.class, FragmentA.class, FragmentB.class,
                TestFragment.class};
        // These start as the start screen's title buttons. After each route they are replaced by
        // the buttons of the screen just shown, because the next route's drawer is opened from
        // that screen.
        int menu = R.id.menu_btn, message = R.id.xiaoxi_btn;
        for (int i = 0; i < routes.length; i++) {
            int[] route = routes[i];
            // A left-drawer route opens its drawer with the current screen's menu button; a
            // right-drawer route uses its message button.
            click(route[1] == LEFT ? menu : message);
            assertTrue(isOpen(route[1]));
            click(route[0]);
            assertFalse(isOpen(route[1]));
            // The last route returns to the start screen, so the walk ends where it began.
            assertEquals(screens[i], Host.screen(activity).getClass());
            menu = route[2];
            message = route[3];
            toggles(menu, LEFT);
            toggles(message, RIGHT);
        }
    }

    @Test
    public void eachDrawersColouredPanelFillsTheDrawer() {
        int[][] drawers = { { R.id.menu_btn, LEFT, R.id.main_left_layout_bj },
                { R.id.xiaoxi_btn, RIGHT, R.id.main_right_layout_bj } };
        for (int[] drawer : drawers) {
            click(drawer[0]);
            assertTrue(isOpen(drawer[1]));
            // The panel inside the open drawer must be exactly as wide as the drawer.
            assertEquals(activity.findViewById(drawer[1]).getWidth(), activity.findViewById(drawer[2]).getWidth());
            // Clicking the same button again closes the drawer before the next drawer is checked.
            click(drawer[0]);
        }
    }

    @Test
    public void exitAsksFirstAndOnlyYesFinishes() {
        AlertDialog dialog = askToExit();
        assertEquals("離開程式", shadowOf(dialog).getTitle().toString());
        assertEquals("是否退出程式?", shadowOf(dialog).getMessage().toString());
        // Declining leaves the activity running; only the positive button below finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(activity.isFinishing());

        askToExit().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    private AlertDialog askToExit() {
        click(R.id.btnc);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void toggles(int button, int drawer) {
        click(button);
        assertTrue(isOpen(drawer));
        click(button);
        assertFalse(isOpen(drawer));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Lets the drawer's slide animation run to its end before its state is read.
        Host.idleFor(1000);
        // Robolectric draws no frames, and a drawer's slide moves only when a frame is drawn
        // (DrawerLayout.computeScroll); draw one, then run the idle state change it posts.
        activity.getWindow().getDecorView().draw(new Canvas());
        Host.idle();
    }

    private boolean isOpen(int drawer) {
        DrawerLayout drawers = (DrawerLayout) activity.findViewById(R.id.main_drawer_layout);
        // Asks the DrawerLayout itself, so the result reflects the drawer's settled state after
        // click() has run its frame.
        return drawers.isDrawerOpen(activity.findViewById(drawer));
    }
}
