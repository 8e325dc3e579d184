package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;

//===================================================
// <<==== SW 다운로드 확인 대화창 클래스 ====>>
//===================================================
public class SWDownloadDialog
{
	//-----------------------
	// 멤버 변수 선언
	// ----------------------
	private Button mDownloadBtn = null;
	private Button mDownloadCancelBtn = null;

	private Handler mResultHandler;		// 핸들러
	private PopupWindow mPopupWindow;	// 팝업 윈도우창
	private View mWindowView;			// 팝업 윈도우 뷰(부모)

	/**
	 * Tells the dismiss listener whether the close came from the Yes button.
	 */
	private boolean updateOk = false;
	//------------------
	// 생성자
	// -----------------
	public SWDownloadDialog(Context context, View winView, Handler rHandler) 
	{
		// 외부에서 수신한 핸들러 객체를 저장한다.
		mResultHandler = rHandler;

		// 외부에서 수신한 부모 뷰 객체를 저장한다.
		mWindowView = winView; 

		// 확인 버튼에 클릭리스너를 지정한다.
		mDownloadBtn = (Button)mWindowView.findViewById(R.id.sw_download_confirm_button);
		// winView must contain every id looked up here, because the results are used without null
		// checks.
		mDownloadBtn.setOnClickListener(onOkClickListener); 

		mDownloadBtn.setText(context.getString(R.string.str_yes));

		// 취소 버튼에 클릭리스너를 지정한다.
		mDownloadCancelBtn = (Button)mWindowView.findViewById(R.id.sw_download_cancel_button);
		mDownloadCancelBtn.setOnClickListener(onCancelClickListener);

		mDownloadCancelBtn.setText(context.getString(R.string.str_no));

		// 버튼 폰트 지정
		mDownloadBtn.setTypeface(_Global.getInstance().mTyface);
		mDownloadCancelBtn.setTypeface(_Global.getInstance().mTyface);

		TextView tv = ((TextView)mWindowView.findViewById(R.id.sw_download_content_tv));

		tv.setTypeface(_Global.getInstance().mTyface);
		tv.setText(context.getString(R.string.str_new_update));

		//---------------------------------------------------------------
		// 팝업 윈도우 객체를 생성한다.(뷰,폭,높이,포커스 지정 순)
		//---------------------------------------------------------------
		mPopupWindow = new PopupWindow(mWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT,true);

		// 터치 기능을 켠다.
		mPopupWindow.setTouchable(true);

		// 배경색을 투명하게 지정한다.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 팝업 윈도우의 외부를 선택할수 없도록 설정한다.
		mPopupWindow.setOutsideTouchable(false);

		// 터치이벤트에 대한 리스너를 지정한다.
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() 
		{
			// 터치 이벤트 발생시 호출되는 콜백 함수
			public boolean onTouch(View v, MotionEvent event) 
			{
				// 팝업 윈도우 외부를 터치할 경우 이벤트를 소비한다.
				if ((event.getAction() == MotionEvent.ACTION_OUTSIDE)) 
				{
					// Consuming ACTION_OUTSIDE here stops the popup from treating an outside touch
					// as a reason to close.
					return true;
				}

				return false;
			}
		});

		// 확인 없이 닫힌 경우 취소 메시지를 보낸다.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{
			public void onDismiss() 
			{
				// Any close other than the Yes button reports 8888, including the No button and
				// the back key. updateOk is never cleared, so once Yes was pressed, later
				// dismissals of this object send nothing.
				if(updateOk == false)
					mResultHandler.sendEmptyMessage(8888);
			}
		});

		//--------------
		// 테마 설정
		//--------------
		int curTheme = _Global.getInstance().geTheme();

		// 다크 테마
		if(curTheme == 0)
		{
			// Only theme 0 changes colours and images; any other value keeps those from the
			// layout.
			final String selColor = "#ffffff";
			// ARGB with alpha 0x40, which is 64 of 255 or about 25 percent black, so the screen
			// behind shows through dimmed.
			final String selBgColor = "#40000000";

			ImageView iv  = (ImageView)mWindowView.findViewById(R.id.popup_image_bg);
			ImageView iv2 = (ImageView)mWindowView.findViewById(R.id.popup_menu_line);	

			RelativeLayout popupBg = (RelativeLayout)mWindowView.findViewById(R.id.popup_bg);
			mDownloadBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			mDownloadBtn.setBackgroundResource(R.drawable.select_popup_small_button_black);

			mDownloadCancelBtn.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			mDownloadCancelBtn.setBackgroundResource(R.drawable.select_popup_small_button_black);

			iv.setImageResource(R.drawable.black_main_list_popup_02);
			iv2.setImageResource(R.drawable.black_main_popup_line_02);
			tv.setTextColor(Color.parseColor(selColor));
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));

		}
	}

	//---------------------------------------------------------------
	// 다이얼로그를 보여준다.
	//---------------------------------------------------------------
	public void show()
	{
		// With MATCH_PARENT size, CENTER gravity and zero offsets, the popup covers the whole
		// parent window, and being focusable it takes key input while shown.
		mPopupWindow.showAtLocation(mWindowView,Gravity.CENTER, 0, 0);
	}

	//---------------------------------------------------------------
	// 다이얼로그를 소멸시킨다.
	//---------------------------------------------------------------
	public void dismiss()
	{
		mPopupWindow.dismiss();
	}

	//---------------------------------------------------------------
	// 취소 버튼 클릭 이벤트 콜백함수 정의
	//---------------------------------------------------------------
	private View.OnClickListener onCancelClickListener = new View.OnClickListener()
	{
		// 버튼이 클릭되었을 경우
		public void onClick(View v)
		{
			_Global.getInstance().mMp.start();
			// 팝업 윈도우 닫기
			mPopupWindow.dismiss();
		}
	};

	//---------------------------------------------------------------
	// 확인 버튼 클릭 이벤트 콜백함수 정의
	//---------------------------------------------------------------
	private View.OnClickListener onOkClickListener = new View.OnClickListener() 
	{
		// 버튼이 클릭되었을 경우
		public void onClick(View v) 
		{
			_Global.getInstance().mMp.start();
			
			// Set before dismiss(), because dismiss() runs the dismiss listener, which would
			// otherwise also send 8888. With it set, the handler gets only 9999, sent after the
			// popup has closed.
			updateOk = true;
			mPopupWindow.dismiss();
			mResultHandler.sendEmptyMessage(9999);			
		}
	};
}
