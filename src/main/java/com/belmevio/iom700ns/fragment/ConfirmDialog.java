/*
 * Builds small themed popup dialogs from several layouts, with one constructor per popup shape:
 * two-choice, four-choice, language or theme picker, and one- or two-button warnings. Each
 * constructor removes the title bar, sets its layout, reads the current theme from the _Global
 * singleton, fills labels and typefaces, and passes the caller's listeners straight to the
 * buttons. It then picks drawables, text color and a translucent backdrop color by theme. onClick
 * dismisses when the clicked view is one of the two button fields. setFontSize works on the
 * dialog's content view, so it must be called after construction.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;

/**
 * Also a View.OnClickListener; its onClick compares the clicked view by identity against the two
 * button fields below and dismisses on a match.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener{
	private Button mCancelButton = null;
	/**
	 * Assigned only by the constructors that label their single button with str_ok; in every other
	 * dialog it stays null, so onClick's first test cannot match there.
	 */
	private Button mOkButton = null;
	
	/**
	 * Two-choice or message popup on noti_popup_small. tyFace is applied to every label this
	 * constructor fills. The caller's listeners go straight onto the buttons, so tapping a button
	 * runs only that listener and closing is up to it, while tapping the backdrop dismisses.
	 */
	public ConfirmDialog(Context context, Typeface tyFace, String left, String right, int type, View.OnClickListener leftClicklistener, View.OnClickListener rightClicklistener) {
	    super(context);
	    
	    // Must run before setContentView, because Android throws if a window feature is requested
	    // after content has been added.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(R.layout.noti_popup_small);
	    
	    // Read once, so changing the theme later does not restyle a dialog that is already built.
	    // Value 0 picks the drawables whose names end in _black plus white text; any other value
	    // picks the light set.
	    int curTheme = _Global.getInstance().geTheme();
	    
		RelativeLayout popupBg =  (RelativeLayout) this.findViewById(R.id.popup_bg);
		// A tap on popup_bg runs mMp.start() and then closes the dialog.
		popupBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				dismiss();
			}
		});
		
		ImageView popupImageBg =  (ImageView) this.findViewById(R.id.popup_image_bg);
		// The empty listener makes popup_image_bg clickable, so a tap on it is consumed there and
		// does nothing, instead of closing the dialog.
		popupImageBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// type == 0 and type == 1 currently produce the same two-button dialog. Any other value shows
		// only the message from left; right and both listeners are then ignored.
		if(type == 0)
		{
			// The left label takes left and the right label takes right; each label sits beside
			// the button with the matching id.
			TextView leftTv = (TextView) this.findViewById(R.id.noti_popup_small_save_sor_bg_tv);
	        leftTv.setTypeface(tyFace);
	        leftTv.setText(left);
	        TextView RightTv = (TextView) this.findViewById(R.id.noti_popup_small_save_jpg_tv);
	        RightTv.setTypeface(tyFace);
	        RightTv.setText(right);
	        
	        Button leftBtn = (Button) this.findViewById(R.id.noti_popup_small_save_sor_btn);
	        // Passing the caller's listener replaces any default, so a null listener leaves the
	        // button without a click handler.
	        leftBtn.setOnClickListener(leftClicklistener);
	        Button RightBtn = (Button) this.findViewById(R.id.noti_popup_small_save_jpg_btn);
	        RightBtn.setOnClickListener(rightClicklistener);
	        
	        // Theme 0 gives both buttons the _black selectors; any other theme uses the plain
	        // ones.
	        if(curTheme == 0)
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_otdr_save_sor_black);
		        RightBtn.setBackgroundResource(R.drawable.select_otdr_save_jpg_black);
	        }
	        else
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_otdr_save_sor);
		        RightBtn.setBackgroundResource(R.drawable.select_otdr_save_jpg);
	        }
			
	        // "#ffffff" is white for theme 0; "#646464" is a gray with each RGB channel at 0x64 =
	        // 100.
	        String selColor;
	        if(curTheme == 0)
	        	selColor = "#ffffff";
	        else
	        	selColor = "#646464";
	        
	        leftTv.setTextColor(Color.parseColor(selColor));
	    	RightTv.setTextColor(Color.parseColor(selColor));
		}
		else if(type == 1)
		{
			TextView leftTv = (TextView) this.findViewById(R.id.noti_popup_small_save_sor_bg_tv);
	        leftTv.setTypeface(tyFace);
	        leftTv.setText(left);
	        TextView RightTv = (TextView) this.findViewById(R.id.noti_popup_small_save_jpg_tv);
	        RightTv.setTypeface(tyFace);
	        RightTv.setText(right);
	        
	        Button leftBtn = (Button) this.findViewById(R.id.noti_popup_small_save_sor_btn);
	        leftBtn.setOnClickListener(leftClicklistener);
	        Button RightBtn = (Button) this.findViewById(R.id.noti_popup_small_save_jpg_btn);
	        RightBtn.setOnClickListener(rightClicklistener);
	        
	        if(curTheme == 0)
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_otdr_save_sor_black);
		        RightBtn.setBackgroundResource(R.drawable.select_otdr_save_jpg_black);
	        }
	        else
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_otdr_save_sor);
		        RightBtn.setBackgroundResource(R.drawable.select_otdr_save_jpg);
	        }
			
	        String selColor;
	        if(curTheme == 0)
	        	selColor = "#ffffff";
	        else
	        	selColor = "#646464";
	        
	        leftTv.setTextColor(Color.parseColor(selColor));
	    	RightTv.setTextColor(Color.parseColor(selColor));
		}
		else
		{
			// Message-only case: left becomes the body text of noti_popup_small_content_tv, which
			// is made visible.
			TextView contentTv = (TextView) this.findViewById(R.id.noti_popup_small_content_tv);
			contentTv.setTypeface(tyFace);
			contentTv.setText(left);
			contentTv.setVisibility(View.VISIBLE);
			
			String selColor;
	        if(curTheme == 0)
	        	selColor = "#ffffff";
	        else
	        	selColor = "#646464";
	        
	        contentTv.setTextColor(Color.parseColor(selColor));
	        
	        LinearLayout btnLyt = (LinearLayout) this.findViewById(R.id.noti_popup_small_btn_lyt);
	        // GONE rather than INVISIBLE, so the button row takes no space and the message fills
	        // the popup.
	        btnLyt.setVisibility(View.GONE);
		}
		
		// Backdrop and popup image follow the theme for all three type branches above.
		String selBgColor;
		if(curTheme == 0)
        {
			// Color.parseColor reads eight hex digits as ARGB, so 0x40 = 64 of 255 gives about 25
			// percent opaque black; the light theme uses the same alpha over white.
			selBgColor = "#40000000";
			// The _01 popup image is used here; the four-choice constructor below uses _04.
			popupImageBg.setImageResource(R.drawable.black_otdr_list_popup_01);
        }
        else
        {
        	selBgColor = "#40ffffff";
        	popupImageBg.setImageResource(R.drawable.otdr_list_popup_01);
        }
		
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}
	
	/**
	 * Four-choice popup on noti_popup_small_4. Each string labels one slot (top, left, right,
	 * bottom) and each listener goes straight onto the button in the same slot, so button taps do
	 * not close the dialog by themselves. As above, tapping the backdrop runs mMp.start() and
	 * dismisses, and the popup image swallows its own taps.
	 */
	public ConfirmDialog(Context context, Typeface tyFace, String top, String left, String right, String bottom, View.OnClickListener topClicklistener, View.OnClickListener leftClicklistener, View.OnClickListener rightClicklistener, View.OnClickListener bottomClicklistener) {
	    super(context);
	    
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(R.layout.noti_popup_small_4);
	    
	    int curTheme = _Global.getInstance().geTheme();
	    
		RelativeLayout popupBg =  (RelativeLayout) this.findViewById(R.id.popup_bg);
		popupBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				dismiss();
			}
		});
		
		ImageView popupImageBg =  (ImageView) this.findViewById(R.id.popup_image_bg);
		popupImageBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		// Each label and its button are looked up by the ids of this layout; they differ from the
		// ids used by noti_popup_small.
		TextView topTv = (TextView) this.findViewById(R.id.noti_popup_small4_upload_bg_tv);
        topTv.setTypeface(tyFace);
        topTv.setText(top);
        TextView leftTv = (TextView) this.findViewById(R.id.noti_popup_small4_save_sor_bg_tv);
        leftTv.setTypeface(tyFace);
        leftTv.setText(left);
        TextView RightTv = (TextView) this.findViewById(R.id.noti_popup_small4_save_jpg_tv);
        RightTv.setTypeface(tyFace);
        RightTv.setText(right);
        TextView bottomTv = (TextView) this.findViewById(R.id.noti_popup_small4_station_tv);
        bottomTv.setTypeface(tyFace);
        bottomTv.setText(bottom);
        
        Button topBtn = (Button) this.findViewById(R.id.noti_popup_small4_upload_btn);
        topBtn.setOnClickListener(topClicklistener);
        Button leftBtn = (Button) this.findViewById(R.id.noti_popup_small4_save_sor_btn);
        leftBtn.setOnClickListener(leftClicklistener);
        Button RightBtn = (Button) this.findViewById(R.id.noti_popup_small4_save_jpg_btn);
        RightBtn.setOnClickListener(rightClicklistener);
        Button bottomBtn = (Button) this.findViewById(R.id.noti_popup_small4_sation_btn);
        bottomBtn.setOnClickListener(bottomClicklistener);
        
        // Theme 0 gives all four buttons the _black selectors; any other theme gives the light
        // ones.
        if(curTheme == 0)
        {
        	topBtn.setBackgroundResource(R.drawable.select_otdr_upload_black);
        	leftBtn.setBackgroundResource(R.drawable.select_otdr_save_sor_black);
	        RightBtn.setBackgroundResource(R.drawable.select_otdr_save_jpg_black);
	        bottomBtn.setBackgroundResource(R.drawable.select_otdr_station_black);
        }
        else
        {
        	topBtn.setBackgroundResource(R.drawable.select_otdr_upload);
        	leftBtn.setBackgroundResource(R.drawable.select_otdr_save_sor);
	        RightBtn.setBackgroundResource(R.drawable.select_otdr_save_jpg);
	        bottomBtn.setBackgroundResource(R.drawable.select_otdr_station);
        }
		
        String selColor;
        if(curTheme == 0)
        	selColor = "#ffffff";
        else
        	selColor = "#646464";
        
        // The same color string is parsed for each label, so all four share white or gray text.
        topTv.setTextColor(Color.parseColor(selColor));
        leftTv.setTextColor(Color.parseColor(selColor));
    	RightTv.setTextColor(Color.parseColor(selColor));
    	bottomTv.setTextColor(Color.parseColor(selColor));
		
		String selBgColor;
		if(curTheme == 0)
        {
			selBgColor = "#40000000";
			// The _04 image is chosen for this four-button layout under both themes.
			popupImageBg.setImageResource(R.drawable.black_otdr_list_popup_04);
        }
        else
        {
        	selBgColor = "#40ffffff";
        	popupImageBg.setImageResource(R.drawable.otdr_list_popup_04);
        }
		
		// Same 25 percent alpha backdrop rule as the two-choice constructor.
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}
	
	/**
	 * Single-button warning popup showing msg. The OK button runs only clicklistener, so the dialog
	 * stays open unless that listener dismisses it. There is no backdrop tap handler in this
	 * variant.
	 */
	public ConfirmDialog(Context context, String msg, Typeface tyFace, View.OnClickListener clicklistener) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The warning layout is shared by all the remaining constructors; each fills
		// warning_content_tv with the message.
		this.setContentView(R.layout.noti_warnig_popup);
		
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(tyFace);
		contentTv.setText(msg);
		
		// Stored in the field so onClick can recognize this button by identity.
		mOkButton = (Button) this.findViewById(R.id.warning_1_tv);
		mOkButton.setOnClickListener(clicklistener);
		mOkButton.setTypeface(tyFace);
		// The label comes from the str_ok string resource, so it follows the app's locale
		// resources.
		mOkButton.setText(context.getString(R.string.str_ok));
		
		String selColor;
		String selBgColor;
		// Theme 0 gives white body text, the _black button selector and dark images; other values
		// give the light set.
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			// getColorStateList loads a state list, so the label color can change with the
			// button's pressed or enabled state rather than staying one fixed color.
			mOkButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			mOkButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
			// The popup image is set on iv and the divider image on iv2; both change together with
			// the theme.
			iv.setImageResource(R.drawable.black_main_list_popup_02);
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			mOkButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			mOkButton.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		// Same 25 percent alpha backdrop rule as the popup constructors above.
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}
	
	/**
	 * Two-choice popup with the labels left and right. The typeface
	 * always comes from _Global.mTyface, not from a parameter.
	 */
	public ConfirmDialog(Context context, String left, String right, int type,  View.OnClickListener leftClicklistener, View.OnClickListener rightClicklistener) {
		super(context);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// noti_popup_small_info has its own left and right ids, distinct from noti_popup_small.
		this.setContentView(R.layout.noti_popup_small_info);
		
		int curTheme = _Global.getInstance().geTheme();
		
		RelativeLayout popupBg =  (RelativeLayout) this.findViewById(R.id.popup_bg);
		// A tap on the backdrop runs mMp.start() and dismisses; the image listener below keeps
		// taps on the popup itself from doing anything.
		popupBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				dismiss();
			}
		});
		
		ImageView popupImageBg =  (ImageView) this.findViewById(R.id.popup_image_bg);
		popupImageBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		TextView leftTv = (TextView) this.findViewById(R.id.noti_popup_small_left_tv);
        leftTv.setTypeface(_Global.getInstance().mTyface);
        leftTv.setText(left);
        TextView RightTv = (TextView) this.findViewById(R.id.noti_popup_small_right_tv);
        RightTv.setTypeface(_Global.getInstance().mTyface);
        RightTv.setText(right);
        
        Button leftBtn = (Button) this.findViewById(R.id.noti_popup_small_left_btn);
        // Caller listeners are attached directly, so choosing an option does not close the dialog
        // unless the listener does.
        leftBtn.setOnClickListener(leftClicklistener);
        Button RightBtn = (Button) this.findViewById(R.id.noti_popup_small_right_btn);
        RightBtn.setOnClickListener(rightClicklistener);
        
        // When type is 0 the buttons take the language drawables; any other type gives the theme
        // drawables. The text and listeners are the same either way.
        if(type == 0)
        {
        	// Inside each type branch, theme 0 picks the _black variant of that drawable pair.
        	if(curTheme == 0)
	        {
		        leftBtn.setBackgroundResource(R.drawable.select_lng_kor_black);
		        RightBtn.setBackgroundResource(R.drawable.select_lng_eng_black);
	        }
	        else
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_lng_kor);
		        RightBtn.setBackgroundResource(R.drawable.select_lng_eng);
	        }
        }
        else
        {
        	if(curTheme == 0)
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_theme_white_black);
		        RightBtn.setBackgroundResource(R.drawable.select_theme_black_black);
	        }
	        else
	        {
	        	leftBtn.setBackgroundResource(R.drawable.select_theme_white);
		        RightBtn.setBackgroundResource(R.drawable.select_theme_black);
	        }
        }
		
        String selColor;
		String selBgColor;
		// One theme test sets the label color, the backdrop color and the popup image together.
		if(curTheme == 0)
        {
			selColor = "#ffffff";
			selBgColor = "#40000000";
			popupImageBg.setImageResource(R.drawable.black_main_list_popup_01);
        }
        else
        {
        	selColor = "#646464";
        	selBgColor = "#40ffffff";
        	popupImageBg.setImageResource(R.drawable.otdr_list_popup_01);
        }
        
        leftTv.setTextColor(Color.parseColor(selColor));
    	RightTv.setTextColor(Color.parseColor(selColor));
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}

	/**
	 * Close-only warning showing msg. The button label is the str_close string, and tapping it runs
	 * mMp.start() and then dismisses.
	 */
	public ConfirmDialog(Context context, final String title, final String msg, Typeface type) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Uses the warning layout with a single visible button.
		this.setContentView(R.layout.noti_warnig_popup);
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(type);
		contentTv.setText(msg);
		
		TextView cancelTv =(TextView) this.findViewById(R.id.warning_1_tv);
		cancelTv.setTypeface(type);
		// The str_close label is applied through the TextView handle here and again through the
		// Button handle below, both found by the same id.
		cancelTv.setText(context.getString(R.string.str_close));
		
		Button closeBtn = (Button) this.findViewById(R.id.warning_1_tv);
		closeBtn.setTypeface(type);
		closeBtn.setText(context.getString(R.string.str_close));
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				dismiss();
			}
		});
		
		String selColor;
		String selBgColor;
		// Theme 0 gives white body text, the _black button selector and the _02 dark images; other
		// values give the light set.
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			// As in the OK variant, the label color is a state list, so it can differ between
			// pressed and normal.
			closeBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			closeBtn.setBackgroundResource(R.drawable.select_popup_small_button_black);
			iv.setImageResource(R.drawable.black_main_list_popup_02);
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			closeBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			closeBtn.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		// Same 25 percent alpha backdrop rule.
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}

	/**
	 * OK-button warning showing msg. Its click handling is entirely the caller's clicklistener.
	 */
	public ConfirmDialog(Context context, String title, String msg, Typeface tyFace, View.OnClickListener clicklistener) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noti_warnig_popup);
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(tyFace);
		contentTv.setText(msg);

		// Kept in mOkButton like the other OK variants; the caller's clicklistener is the handler
		// actually attached.
		mOkButton = (Button) this.findViewById(R.id.warning_1_tv);
		mOkButton.setOnClickListener(clicklistener);
		mOkButton.setTypeface(tyFace);
		// Label from the str_ok string resource.
		mOkButton.setText(context.getString(R.string.str_ok));

		String selColor;
		String selBgColor;
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		// Theme 0 selects the dark button selector and the _02 dark images; other values select
		// the light set.
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			mOkButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			mOkButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
			iv.setImageResource(R.drawable.black_main_list_popup_02);
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			mOkButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			mOkButton.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		// Same 25 percent alpha backdrop rule.
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}
	
	/**
	 * Two-button warning showing msg, with the button labels from left and right. Both
	 * listeners come from the caller, so closing is up to them.
	 */
	public ConfirmDialog(Context context, final String title, String msg, String left, String right,  Typeface type, View.OnClickListener clicklistener, View.OnClickListener clicklistener2) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noti_warnig_popup);
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(type);
		contentTv.setText(msg);
		// The first button carries left and the second carries right; both get the same typeface
		// as the message.
		Button warningBtn1 = (Button) this.findViewById(R.id.warning_1_tv);
		warningBtn1.setTypeface(type);
		warningBtn1.setText(left);
		Button warningBtn2 = (Button) this.findViewById(R.id.warning_2_tv);
		warningBtn2.setTypeface(type);
		warningBtn2.setText(right);
		RelativeLayout warningBtn2La = (RelativeLayout) this.findViewById(R.id.warning_2_button);
		// The second button's container is made visible so both buttons appear in the warning
		// layout.
		warningBtn2La.setVisibility(View.VISIBLE);
		// clicklistener is attached to the first button and clicklistener2 to the second.
		warningBtn1.setOnClickListener(clicklistener);
		warningBtn2.setOnClickListener(clicklistener2);
		
		String selColor;
		String selBgColor;
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		// Both buttons get the same text color list and background selector for the current theme.
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			warningBtn1.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			warningBtn2.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			warningBtn1.setBackgroundResource(R.drawable.select_popup_small_button_black);
			warningBtn2.setBackgroundResource(R.drawable.select_popup_small_button_black);
			iv.setImageResource(R.drawable.black_main_list_popup_02);
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			warningBtn1.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			warningBtn2.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			warningBtn1.setBackgroundResource(R.drawable.select_popup_small_button);
			warningBtn2.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		// Same 25 percent alpha backdrop rule.
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}
	
	/**
	 * isOtdr only matters in the dark theme, where it swaps in the otdr image and button background. In
	 * the light theme both values look the same.
	 */
	public ConfirmDialog(Context context, final boolean isOtdr, final String msg, Typeface type) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noti_warnig_popup);
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(type);
		contentTv.setText(msg);
		
		TextView cancelTv =(TextView) this.findViewById(R.id.warning_1_tv);
		cancelTv.setTypeface(type);
		// The close label is set on the button through both handles, which share one id.
		cancelTv.setText(context.getString(R.string.str_close));
		
		Button closeBtn = (Button) this.findViewById(R.id.warning_1_tv);
		closeBtn.setTypeface(type);
		closeBtn.setText(context.getString(R.string.str_close));
		// Closing runs mMp.start() first and then dismisses, the same as the backdrop handlers
		// above.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				dismiss();
			}
		});
		
		String selColor;
		String selBgColor;
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			closeBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			// With isOtdr true the dark theme takes the otdr popup image and the otdr button
			// selector; false keeps the main ones.
			if(isOtdr)
			{
				iv.setImageResource(R.drawable.black_otdr_list_popup_02);
				closeBtn.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
			}
			else
			{
				iv.setImageResource(R.drawable.black_main_list_popup_02);
				closeBtn.setBackgroundResource(R.drawable.select_popup_small_button_black);
			}
			// The divider image is the same for both isOtdr values.
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			closeBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			// The light branch never reads isOtdr.
			closeBtn.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}

	/**
	 * Like the OK-button variant above, with isOtdr choosing the otdr styling under the dark theme
	 * only. Dismissal is left to clicklistener.
	 */
	public ConfirmDialog(Context context, final boolean isOtdr, final String msg, Typeface tyFace, View.OnClickListener clicklistener) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noti_warnig_popup);
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(tyFace);
		contentTv.setText(msg);

		// Kept in mOkButton for onClick's identity check; the caller's listener is the one
		// registered.
		mOkButton = (Button) this.findViewById(R.id.warning_1_tv);
		mOkButton.setOnClickListener(clicklistener);
		mOkButton.setTypeface(tyFace);
		mOkButton.setText(context.getString(R.string.str_ok));

		String selColor;
		String selBgColor;
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			mOkButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			// Only the dark theme reads isOtdr; it switches the popup image and the OK button
			// background together.
			if(isOtdr)
			{
				iv.setImageResource(R.drawable.black_otdr_list_popup_02);
				mOkButton.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
			}
			else
			{
				iv.setImageResource(R.drawable.black_main_list_popup_02);
				mOkButton.setBackgroundResource(R.drawable.select_popup_small_button_black);
			}
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			mOkButton.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			// The light theme uses one button selector and the otdr_list_popup_02 image whatever
			// isOtdr is.
			mOkButton.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}
	
	/**
	 * Two-button warning. isOtdr picks the otdr backgrounds for both buttons under the dark theme only.
	 * Neither button dismisses the dialog by itself; the caller's listeners must do it.
	 */
	public ConfirmDialog(Context context, final boolean isOtdr, String msg, String left, String right,  Typeface type, View.OnClickListener clicklistener, View.OnClickListener clicklistener2) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.noti_warnig_popup);
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		contentTv.setTypeface(type);
		contentTv.setText(msg);
		
		Button warningBtn1 = (Button) this.findViewById(R.id.warning_1_tv);
		warningBtn1.setTypeface(type);
		warningBtn1.setText(left);
		Button warningBtn2 = (Button) this.findViewById(R.id.warning_2_tv);
		warningBtn2.setTypeface(type);
		warningBtn2.setText(right);
		// The second button's container is made visible so both choices show.
		RelativeLayout warningBtn2La = (RelativeLayout) this.findViewById(R.id.warning_2_button);
		warningBtn2La.setVisibility(View.VISIBLE);
		warningBtn1.setOnClickListener(clicklistener);
		warningBtn2.setOnClickListener(clicklistener2);
		
		String selColor;
		String selBgColor;
		int curTheme = _Global.getInstance().geTheme();
		ImageView iv = (ImageView) this.findViewById(R.id.popup_image_bg);
		ImageView iv2 = (ImageView) this.findViewById(R.id.popup_menu_line);
		RelativeLayout popupBg = (RelativeLayout) this.findViewById(R.id.popup_bg);
		if(curTheme == 0)
		{
			selColor = "#ffffff";
			selBgColor = "#40000000";
			warningBtn1.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			warningBtn2.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			// Under the dark theme isOtdr switches both button backgrounds and the popup image in
			// one step.
			if(isOtdr)
			{
				warningBtn1.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
				warningBtn2.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
				iv.setImageResource(R.drawable.black_otdr_list_popup_02);
			}
			else
			{
				warningBtn1.setBackgroundResource(R.drawable.select_popup_small_button_black);
				warningBtn2.setBackgroundResource(R.drawable.select_popup_small_button_black);
				iv.setImageResource(R.drawable.black_main_list_popup_02);
			}
			// The divider image does not depend on isOtdr.
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
		}
		else
		{
			selColor = "#646464";
			selBgColor = "#40ffffff";
			warningBtn1.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			warningBtn2.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex));
			// In the light theme both buttons share the plain selector.
			warningBtn1.setBackgroundResource(R.drawable.select_popup_small_button);
			warningBtn2.setBackgroundResource(R.drawable.select_popup_small_button);
			iv.setImageResource(R.drawable.otdr_list_popup_02);
			iv2.setImageResource(R.drawable.main_popup_line_02);
		}
		contentTv.setTextColor(Color.parseColor(selColor));
		// Same 25 percent alpha backdrop rule as the other warning variants.
		popupBg.setBackgroundColor(Color.parseColor(selBgColor));
	}

	/**
	 * Matches by reference, not by id, so only the exact Button objects held in the fields trigger
	 * dismiss.
	 */
	@Override
	public void onClick(View v) {
		// The two checks are independent ifs, so each field is tested on every click.
		if(v == mOkButton){
			dismiss();
		}
		if(v == mCancelButton){
			dismiss();
		}  
	}
	
	/**
	 * Resizes the message in warning_content_tv, the view the warning constructors fill, so call
	 * it after construction.
	 */
	public void setFontSize(float size) {
		TextView contentTv =(TextView) this.findViewById(R.id.warning_content_tv);
		// Units are dip, so the size scales with screen density but not with the user's font
		// scale; for example, 16 on a density of 2.0 renders 32 pixels tall.
		contentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
}
