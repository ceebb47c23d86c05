/*
 * Runs a screen with a left and a right slide-in drawer around a shared content frame. onCreate
 * shows a TestFragment in that frame, inflates a menu view into each drawer and registers a drawer
 * toggle. Most drawer buttons put a new fragment into the frame and close their own drawer; the
 * last right-drawer button asks before finishing the activity. initView must run before initEvent,
 * because initLeftLayout assigns drawerLayout, which initEvent and every button handler use.
 */
package com.evnolin.blescale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainFrameLayout extends FragmentActivity {

	/**
	 * Assigned in initLeftLayout; the right-drawer handlers, initEvent and both open methods read
	 * it, so they need initLeftLayout to have run first.
	 */
	public DrawerLayout drawerLayout;
	//抽屉手风琴
	private ActionBarDrawerToggle drawerbar;
	//左边抽屉设置内容
	private Button btnAdd1,btnAdd2,btnAdd3; 
	/**
	 * Holds only the first fragment; the btn01 handler builds its own new TestFragment instead of
	 * reusing this one.
	 */
	private TestFragment testFragment;

	//右边抽屉设置内容
	private Button btnAdda,btnAddb,btnAddc;

	private RelativeLayout left_menu_layout,right_xiaoxi_layout;

	private TextView text;

	/**
	 * Shared buffer that both drawer setup methods refill; its heightPixels value becomes each
	 * drawer's minimum height.
	 */
	DisplayMetrics displayMetrics = new DisplayMetrics(); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_frame_activity);
		initView();
		initEvent();
	}

	public void initView(){
		testFragment = new TestFragment();

		//默认显示测试fragment
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction f_transaction = fm.beginTransaction();
		f_transaction.replace(R.id.main_content_frame_parent, testFragment);
		// commitAllowingStateLoss still commits after the activity state has been saved, so this
		// change can be lost if that state is later restored.
		f_transaction.commitAllowingStateLoss();

		initLeftLayout();
		initRightLayout();
	}

	public void initLeftLayout(){
		drawerLayout = (DrawerLayout)findViewById(R.id.main_drawer_layout);
		// A transparent scrim leaves the content unshaded while a drawer is open.
		drawerLayout.setScrimColor(Color.TRANSPARENT);

		left_menu_layout = (RelativeLayout)findViewById(R.id.main_left_drawer_layout);
		// With a null parent the inflated root's layout_ attributes are not applied, so addView
		// gives it default layout params.
		View LeftMenuview = getLayoutInflater().inflate(R.layout.menu_layout, null);
		left_menu_layout.addView(LeftMenuview);

		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);//获得屏幕分辨率
		LinearLayout main_left_layout_bj = (LinearLayout)LeftMenuview.findViewById(R.id.main_left_layout_bj);
		// Stretches the menu background to at least the full screen height, for example 1920 px on
		// a 1080 by 1920 display.
		main_left_layout_bj.setMinimumHeight(displayMetrics.heightPixels);

		//左边抽屉设置内容
		btnAdd1 = (Button)LeftMenuview.findViewById(R.id.btn01);
		btnAdd1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each click makes a fresh fragment, and replace removes whatever fragment the
				// frame held.
				TestFragment testFragment = new TestFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction f_transaction = fm.beginTransaction();
				f_transaction.replace(R.id.main_content_frame_parent, testFragment);
				f_transaction.commitAllowingStateLoss();
				// Closing the drawer after the swap shows the new content straight away.
				drawerLayout.closeDrawer(left_menu_layout);
			}
		});
		
		btnAdd2 = (Button)LeftMenuview.findViewById(R.id.btn02);
		btnAdd2.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FragmentTwo fragmentTwo = new FragmentTwo();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction f_transaction = fm.beginTransaction();
				f_transaction.replace(R.id.main_content_frame_parent, fragmentTwo);
				f_transaction.commitAllowingStateLoss();
				drawerLayout.closeDrawer(left_menu_layout);
			}
		});
		
		btnAdd3 = (Button)LeftMenuview.findViewById(R.id.btn03);
		btnAdd3.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				OtaUpdateActivity otaUpdateActivity = new OtaUpdateActivity();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction f_transaction = fm.beginTransaction();
				f_transaction.replace(R.id.main_content_frame_parent, otaUpdateActivity);
				f_transaction.commitAllowingStateLoss();
				drawerLayout.closeDrawer(left_menu_layout);
			}
		});
		
	}

	public void initRightLayout(){
		right_xiaoxi_layout = (RelativeLayout)findViewById(R.id.main_right_drawer_layout);
		View XiaoxiMenuview = getLayoutInflater().inflate(R.layout.xiaoxi_layout, null);
		right_xiaoxi_layout.addView(XiaoxiMenuview);

		// Refills the same displayMetrics object used for the left drawer.
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);//获得屏幕分辨率
		LinearLayout main_right_layout_bj = (LinearLayout)XiaoxiMenuview.findViewById(R.id.main_right_layout_bj);
		main_right_layout_bj.setMinimumHeight(displayMetrics.heightPixels);

		//右边抽屉设置内容
		btnAdda = (Button)XiaoxiMenuview.findViewById(R.id.btna);
		btnAdda.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FragmentA fragmentA = new FragmentA();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction f_transaction = fm.beginTransaction();
				f_transaction.replace(R.id.main_content_frame_parent, fragmentA);
				f_transaction.commitAllowingStateLoss();
				// Closes only the right drawer, the one whose button was pressed.
				drawerLayout.closeDrawer(right_xiaoxi_layout);
			}
		});

		btnAddb = (Button)XiaoxiMenuview.findViewById(R.id.btnb);
		btnAddb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FragmentB fragmentB = new FragmentB();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction f_transaction = fm.beginTransaction();
				f_transaction.replace(R.id.main_content_frame_parent, fragmentB);
				f_transaction.commitAllowingStateLoss();
				drawerLayout.closeDrawer(right_xiaoxi_layout);
			}
		});

		btnAddc = (Button)XiaoxiMenuview.findViewById(R.id.btnc);
		btnAddc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The dialog asks whether to leave the program; the negative button has a null
				// listener, so it only dismisses the dialog.
				new AlertDialog.Builder(MainFrameLayout.this)  
				.setIcon(android.R.drawable.ic_dialog_alert)  
				.setTitle("離開程式").setMessage("是否退出程式?")  
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface arg0, int arg1) {
						// finish ends this activity only.
						finish();  
					}
				}).setNegativeButton(android.R.string.no,null).show();
			}
		});
	}

	private void initEvent(){
		// The overridden callbacks only call super and add no behavior of their own.
		drawerbar = new ActionBarDrawerToggle(this,
				drawerLayout,
				R.drawable.ic_launcher,
				R.string.open,
				R.string.close){

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
			}

		};
		// setDrawerListener replaces any listener set before, so the toggle is the single drawer
		// listener.
		drawerLayout.setDrawerListener(drawerbar);
	}

	public void openLeftLayout(){ 
		// Toggles the drawer: an open drawer closes and a closed one opens, so two calls in a row
		// give back the first state.
		if (drawerLayout.isDrawerOpen(left_menu_layout)) {
			drawerLayout.closeDrawer(left_menu_layout);
		}else{
			drawerLayout.openDrawer(left_menu_layout);	
		}         
	}

	public void openRightLayout(){ 
		// Same toggle for the right drawer, which needs initRightLayout to have set
		// right_xiaoxi_layout.
		if (drawerLayout.isDrawerOpen(right_xiaoxi_layout)) {
			drawerLayout.closeDrawer(right_xiaoxi_layout);
		}else{
			drawerLayout.openDrawer(right_xiaoxi_layout);
		}
	}
}
