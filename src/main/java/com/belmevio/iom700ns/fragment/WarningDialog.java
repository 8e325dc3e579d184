/*
 * Shows a modal warning popup with no title bar, holding a content text and one close button, both
 * drawn in the given typeface. Pressing the button starts a bounce animation. Clicking it plays
 * the shared sound player and then dismisses the dialog.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;

public class WarningDialog extends Dialog {



    public WarningDialog(Context context, String title1, String title2, String content,
                         final Typeface tyFace) {
        super(context);

        // The window feature must be requested before setContentView, because Android throws if a
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.noti_warnig_popup);

        TextView tv_dialogContetnt = (TextView) findViewById(R.id.warning_content_tv);
        tv_dialogContetnt.setTypeface(tyFace);
        tv_dialogContetnt.setText(content);

        TextView btn1 = (TextView)findViewById(R.id.warning_1_tv);
        btn1.setTypeface(tyFace);
        btn1.setText(context.getString(R.string.str_close));


        final RelativeLayout btn_ok = (RelativeLayout) findViewById(R.id.warning_1_button);
        // The touch listener only adds the press animation. Returning false leaves the event
        // unconsumed, so the click listener below still fires on release.
        btn_ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                int id = v.getId();

                if (action == MotionEvent.ACTION_DOWN) {
                    switch (id) {
                        case R.id.warning_1_button:
                            Animation myAnim = AnimationUtils.loadAnimation(context, R.anim.button_bounce);
                            btn_ok.startAnimation(myAnim);
                            break;
                    }
                }

                return false;
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMp must already be set on the _Global instance, or this click throws before
                // dismiss runs.
                _Global.getInstance().mMp.start();
                dismiss();
            }
        });
    }

}
