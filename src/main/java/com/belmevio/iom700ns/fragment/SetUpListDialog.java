/*
 * Shows a full-screen popup where the user picks or types one setup value held in a
 * SetupPreference, and reports it to a caller-supplied Handler. The caller builds the dialog once,
 * then calls loadLayout with a type and a preference before show. loadLayout picks one of three
 * layouts: a single checked list, a pair of lists that split the entries, or a numeric text field.
 * A pick in a list writes the chosen entry value into the preference and sends a Message whose
 * what is the type and whose obj is the preference. It then starts a 500 ms timer that blocks
 * further picks and closes the popup; in the text-field layout the OK button sends the typed text
 * the same way.
 */
package com.belmevio.iom700ns.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.CheckPrefListViewAdapter;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.util.InputFilterMinMaxDouble;

import java.util.ArrayList;

//===================================================
// <<==== 설정 리스트 대화창 클래스 ====>>
//===================================================
public class SetUpListDialog
{
	//-----------------------
	// 멤버 변수 선언
	// ----------------------
	public int			mType = 0;
	private ImageView	mCloseButton = null;
	private Button		mOkButton = null;
	private EditText	mEditText = null;
	private LinearLayout mLlayout1 = null;
	private LinearLayout mLlayout2 = null;
	private LinearLayout mLlayout3 = null;
	private ListView	mListView1 = null;
	private ListView	mListView2_1 = null;
	private ListView	mListView2_2 = null;
	private SetupPreference  mPref;

	private CheckPrefListViewAdapter	mAdapter1 = null;
	private CheckPrefListViewAdapter	mAdapter2_1 = null;
	private CheckPrefListViewAdapter	mAdapter2_2 = null;

	private Context			mContext = null;
	Handler					mResultHandler = null; 	
	private TextView		mTitleTv;

	/**
	 * These backing lists are created once in the constructor and refilled in place by loadLayout
	 * and setVisibleLayout. The adapters are built only on first use, from these same list
	 * objects, so the lists are cleared and refilled rather than replaced.
	 */
	ArrayList<String>	mArrayList1;
	ArrayList<String>	mArrayList2_1;
	ArrayList<String>	mArrayList2_2;

	/**
	 * Number of entries placed in the first of the two lists (3, 5 or 6), or 0 when the single
	 * list is used. A row position in the second list plus this count gives the entry index in the
	 * preference.
	 */
	int list1Count = 0;

	// 화면 딜레이용
	boolean needDelay = false; 

	private	View				mWindowView = null;			// 팝업 윈도우 뷰(부모)
	private PopupWindow			mPopupWindow = null; 		// 팝업 윈도우창 클래스

	private Typeface		mTyface;
	private int mTheme = 0;

	/**
	 * The Handler and Runnable together run the delayed close that setUIDelayTimer schedules after
	 * a list pick.
	 */
	private Handler mUIPopupTimer = new Handler();
	private Runnable mUIPopup = new Runnable()
	{
		//----------------------------
		// 딜레이 후 팝업을 닫는다.
		//----------------------------
		public void run() 
		{
			// Clears the flag before closing so that the next loadLayout and show accepts picks
			// again.
			needDelay = false; 
			mPopupWindow.dismiss();
		}
	};

	//------------------
	// 생성자
	// -----------------
	public SetUpListDialog(Context context, 
						   View winView,
						   Typeface Tf,	
						   Handler rHandler) 
	{
		// 외부에서 수신한 컨텍스트를 저장한다.
		mContext = context;

		mTyface = Tf;

		// 외부에서 수신한 핸들러 객체를 저장한다.
		mResultHandler = rHandler;

		// 외부에서 수신한 부모 뷰 객체를 저장한다.
		mWindowView = winView;

		// 현재 테마 종류를 저장한다.
		mTheme = _Global.getInstance().geTheme();

		//===================
		// 뷰 설정
		//===================
		RelativeLayout popupBg = (RelativeLayout)mWindowView.findViewById(R.id.popup_bg);
		// popupBg fills the window, so tapping the dimmed area around the panel plays the click
		// sound and closes the popup without sending any message.
		popupBg.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				_Global.getInstance().mMp.start();
				mPopupWindow.dismiss();
			}
		});

		// 팝업 본문 클릭은 무시한다.
		ImageView popupImageBg  = (ImageView)mWindowView.findViewById(R.id.popup_image_bg);
		// An attached click listener makes the panel image consume its own taps, so a tap on the
		// panel body does not fall through to popupBg and close the popup.
		popupImageBg.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{

			}
		});

		mLlayout1 = (LinearLayout)mWindowView.findViewById(R.id.set_up_list_layout1);
		mLlayout2 = (LinearLayout)mWindowView.findViewById(R.id.set_up_list_layout2);
		mLlayout3 = (LinearLayout)mWindowView.findViewById(R.id.set_up_list_layout3);
		mEditText = (EditText)mWindowView.findViewById(R.id.set_up_list_edit_text);

		mOkButton = (Button)mWindowView.findViewById(R.id.set_up_list_confirm_button);
		mOkButton.setTypeface(mTyface);
		mOkButton.setText(mContext.getString(R.string.str_ok));

		mOkButton.setOnClickListener(onOkClickListener);

		mListView1 = (ListView)mWindowView.findViewById(R.id.set_up_list);

		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				_Global.getInstance().mMp.start();

				// Only the list types 1 to 4, 9, 10 and 111 to 114 react here. In the single list,
				// position is the entry index itself.
				if(needDelay == false)
				{
					switch(mType)
					{
					case SetupPreference.SETUP_WAVE_LENGTH_IDX:
					case SetupPreference.SETUP_PULSE_WIDTH_IDX:
					case SetupPreference.SETUP_RANGE_IDX:
					case SetupPreference.SETUP_AVG_TIME_IDX:
					case SetupPreference.SETUP_PON_PULSE_WIDTH_IDX:
					case SetupPreference.SETUP_PON_RANGE_IDX:
					case SetupPreference.SETUP_LFT_WAVE_LENGTH_IDX:
					case SetupPreference.SETUP_LFT_PULSE_WIDTH_IDX:
					case SetupPreference.SETUP_LFT_RANGE_IDX:
					case SetupPreference.SETUP_LFT_AVG_TIME_IDX:

						// Clearing all rows and then checking the tapped one leaves exactly one
						// row checked.
						mAdapter1.setAllChecked(false);	
						mAdapter1.setChecked(position);	
						mAdapter1.notifyDataSetChanged();

						// In the single list the row position is also the entry index, so the
						// matching entry value becomes the preference's new value.
						String valueStr = mPref.getEntryValues()[position].toString();
						mPref.setValue(valueStr);

						// The receiver gets the same preference object that loadLayout was given,
						// already holding the new value, and uses what to tell which setting
						// changed.
						Message msg = Message.obtain();
						msg.what = mType;
						msg.obj = mPref;
						mResultHandler.sendMessage(msg); 	

						// Each list pick closes the popup after a short delay, so the new check
						// mark is visible before the popup closes.
						setUIDelayTimer();
						break;

					default:
						break;
					}
				}
			}
		});

		mListView2_1 = (ListView)mWindowView.findViewById(R.id.set_up_list_1);

		mListView2_1.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				_Global.getInstance().mMp.start();

				if(needDelay == false)
				{
					switch(mType)
					{
					case SetupPreference.SETUP_LFT_PULSE_WIDTH_IDX:
					case SetupPreference.SETUP_PULSE_WIDTH_IDX:
					case SetupPreference.SETUP_PON_PULSE_WIDTH_IDX:

					case SetupPreference.SETUP_LFT_RANGE_IDX:
					case SetupPreference.SETUP_RANGE_IDX:			
					case SetupPreference.SETUP_PON_RANGE_IDX:

					case SetupPreference.SETUP_LFT_AVG_TIME_IDX:
					case SetupPreference.SETUP_AVG_TIME_IDX:
						// Both lists are cleared because the previous check may sit in the second
						// list, and only one row across the two lists may stay checked.
						mAdapter2_1.setAllChecked(false);	
						mAdapter2_2.setAllChecked(false);
						mAdapter2_2.notifyDataSetChanged();

						mAdapter2_1.setChecked(position);	
						mAdapter2_1.notifyDataSetChanged();

						String valueStr = mPref.getEntryValues()[position].toString();
						mPref.setValue(valueStr);

						Message msg = Message.obtain();
						msg.what = mType;
						msg.obj = mPref;
						mResultHandler.sendMessage(msg);

						setUIDelayTimer();
						break;

					default:
						break;
					}
				}
			}
		});

		mListView2_2 = (ListView)mWindowView.findViewById(R.id.set_up_list_2);

		mListView2_2.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				_Global.getInstance().mMp.start();

				// A pick is ignored while the close timer is pending.
				if(needDelay == true)
					return;

				// Row 6 of the second list is ignored for every type. With 11 entries, loadLayout
				// also marks this padding row as skipped.
				if(position ==6) // 6번 항목은 선택할 수 없다.
				{
					return;
				}

				switch(mType)
				{
				case SetupPreference.SETUP_LFT_PULSE_WIDTH_IDX:
				case SetupPreference.SETUP_PULSE_WIDTH_IDX:
				case SetupPreference.SETUP_PON_PULSE_WIDTH_IDX:
				case SetupPreference.SETUP_LFT_RANGE_IDX:
				case SetupPreference.SETUP_RANGE_IDX:
				case SetupPreference.SETUP_PON_RANGE_IDX:
				case SetupPreference.SETUP_LFT_AVG_TIME_IDX:
				case SetupPreference.SETUP_AVG_TIME_IDX:
					// Example: with 8 pulse-width entries list1Count is 5, so a tap on row 2 here
					// stores entry value 7.
					mAdapter2_1.setAllChecked(false);	
					mAdapter2_1.notifyDataSetChanged();

					mAdapter2_2.setAllChecked(false);
					mAdapter2_2.setChecked(position);	
					mAdapter2_2.notifyDataSetChanged();

					// 두 번째 리스트는 첫 번째 리스트 개수만큼 인덱스를 보정한다.
					String valueStr = mPref.getEntryValues()[list1Count+position].toString();
					mPref.setValue(valueStr);

					Message msg = Message.obtain();
					msg.what = mType;
					msg.obj = mPref;
					mResultHandler.sendMessage(msg); 

					setUIDelayTimer();
					break;

				default:
					break;
				}
			}
		});



		mArrayList1		= new ArrayList<String>();
		mArrayList2_1	= new ArrayList<String>();
		mArrayList2_2	= new ArrayList<String>();

		//---------------------------------------------------------------
		// 팝업 윈도우 객체를 생성한다.(뷰,폭,높이,포커스 지정 순)
		//---------------------------------------------------------------
		mPopupWindow = new PopupWindow(mWindowView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);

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
					return true;
				}

				return false;
			}
		});

		//--------------
		// 테마 설정
		//--------------

		// 다크 테마
		if(mTheme == 0)
		{
			String selBgColor = "#40000000";
			String selColor = "#ffffff";

			final ImageView iv = (ImageView)mWindowView.findViewById(R.id.set_up_list_line);
			final Button	bt = (Button)mWindowView.findViewById(R.id.set_up_list_confirm_button);
			final EditText	et = (EditText)mWindowView.findViewById(R.id.set_up_list_edit_text);

			iv.setImageResource(R.drawable.black_main_popup_line_02);
			bt.setTextColor(context.getResources().getColorStateList(R.drawable.select_popup_button_tex_black));
			bt.setBackgroundResource(R.drawable.select_popup_small_button_otdr_black);
			et.setTextColor(Color.parseColor(selColor));

			popupImageBg.setImageResource(R.drawable.black_otdr_list_popup_02);
			popupBg.setBackgroundColor(Color.parseColor(selBgColor));

		}
	}

	/**
	 * Sets the flag first so that all three item listeners ignore taps until mUIPopup runs 500 ms
	 * later and closes the popup.
	 */
	private void setUIDelayTimer()
	{
		needDelay = true;
		mUIPopupTimer.postDelayed(mUIPopup, 500);
	}

	//---------------------------------------------------------------
	//	타입별로 레이아웃을 선택한다. 
	//---------------------------------------------------------------
	public void loadLayout(int type, SetupPreference pref)
	{
		// The type and preference are kept for the item and OK listeners, which read them when a
		// value is chosen.
		mType = type;
		mPref = pref;

		// Resets the split point so a count left over from an earlier two-list load does not carry
		// into this one.
		list1Count = 0;

		String[] unitMsg = {"",
				"Wavelength (nm)",	// 1
				"Pulse width (ns)",	// 2
				"Range (km)",		// 3
				"Averaging Time", 
				"Reflect Thr", 
				"Non-Reflect Thr", 
				"End Thr", 
				"Refractive index" , // 8
				"Pulse width (ns)",			// 9
				"Range (km)", 
		};

		switch(type)
		{
		case SetupPreference.SETUP_LFT_WAVE_LENGTH_IDX:
		case SetupPreference.SETUP_WAVE_LENGTH_IDX:

			setVisibleLayout(0, pref);

			break;

		case SetupPreference.SETUP_LFT_PULSE_WIDTH_IDX:
		case SetupPreference.SETUP_PULSE_WIDTH_IDX:		
		case SetupPreference.SETUP_PON_PULSE_WIDTH_IDX:	
			{	
				CharSequence[] mEntries = pref.getEntries();				

				// More than five entries use the two lists. Exactly 6 split 3 and 3; 7 or more put
				// the first 5 in the first list and the rest in the second, e.g. 8 split 5 and 3.
				if(mEntries.length > 5)
				{
					mArrayList2_1.clear();
					mArrayList2_2.clear();

					for(int i = 0; i < mEntries.length; i++)
					{
						if(mEntries.length == 6)
						{
							if(i < 3)
								mArrayList2_1.add(mEntries[i].toString());
							else
								mArrayList2_2.add(mEntries[i].toString());

							list1Count = 3;
						}
						else
						{
							if(i < 5)
								mArrayList2_1.add(mEntries[i].toString());
							else
								mArrayList2_2.add(mEntries[i].toString());

							list1Count = 5;
						}
					}
					setVisibleLayout(1, pref);
				}
				else
				{
					setVisibleLayout(0, pref);
				}
			}


			break;
		case SetupPreference.SETUP_LFT_RANGE_IDX:
		case SetupPreference.SETUP_RANGE_IDX:		
		case SetupPreference.SETUP_PON_RANGE_IDX:		
			{
				CharSequence[] mEntries = pref.getEntries();				

				// Range entries always split after the fifth one when there are more than five.
				if(mEntries.length > 5)
				{
					mArrayList2_1.clear();
					mArrayList2_2.clear();

					list1Count = 5;

					for(int i = 0; i < mEntries.length; i++)
					{
						if(i < 5)
							mArrayList2_1.add(mEntries[i].toString());
						else
							mArrayList2_2.add(mEntries[i].toString());
					}

					// 항목이 11개이면 두 번째 리스트에 더미 항목을 추가한다.
					if(mEntries.length == 11)
						mArrayList2_2.add("temp text");

					// skipItemIndex has to come after setVisibleLayout, because the second adapter
					// may first be created inside it. With 11 entries the second list holds real
					// entries in rows 0 to 5 and the padding row at 6.
					setVisibleLayout(1, pref);

					// 두 번째 리스트의 6번(더미) 항목은 건너뛴다.
					if(mEntries.length == 11)
						mAdapter2_2.skipItemIndex(6);
				}
				else
				{
					setVisibleLayout(0, pref);
				}
			}
			break;

		case SetupPreference.SETUP_LFT_AVG_TIME_IDX:
		case SetupPreference.SETUP_AVG_TIME_IDX:	
			{
				CharSequence[] mEntries = pref.getEntries();	

				// More than five entries split 6 and the rest. Five or fewer use the single list.
				if(mEntries.length > 5)
				{
					mArrayList2_1.clear();
					mArrayList2_2.clear();

					// Averaging-time lists split after the sixth entry, e.g. 9 entries go 6 and 3.
					list1Count = 6;

					for(int i = 0; i < mEntries.length; i++)
					{
						if(i < 6)
							mArrayList2_1.add(mEntries[i].toString());
						else
							mArrayList2_2.add(mEntries[i].toString());
					}

					setVisibleLayout(1, pref);
				}
				else
				{
					setVisibleLayout(0, pref);
				}
			}

			break;

		case SetupPreference.SETUP_REF_THR_IDX:	
		case SetupPreference.SETUP_LFT_REF_THR_IDX:

			setVisibleLayout(2, pref);
			// The filter passed to the text field uses the range 0.0 to 65000.0 for the three
			// threshold types.
			mEditText.setFilters(new InputFilter[] {new InputFilterMinMaxDouble(0.0, 65000.0)});

			mEditText.setText(pref.getValue());
			// Puts the cursor after the existing text so typing continues from its end.
			mEditText.setSelection(pref.getValue().length());
			break;

		case SetupPreference.SETUP_NON_REF_THR_IDX:		
		case SetupPreference.SETUP_LFT_NON_REF_THR_IDX:

			setVisibleLayout(2, pref);
			mEditText.setFilters(new InputFilter[] {new InputFilterMinMaxDouble(0.0, 65000.0)});

			mEditText.setText(pref.getValue());		
			mEditText.setSelection(pref.getValue().length());
			break;

		case SetupPreference.SETUP_END_THR_IDX:		
		case SetupPreference.SETUP_LFT_END_THR_IDX:

			setVisibleLayout(2, pref);
			mEditText.setFilters(new InputFilter[] {new InputFilterMinMaxDouble(0.0, 65000.0)});
			mEditText.setText(pref.getValue());
			mEditText.setSelection(pref.getValue().length());
			break;

		case SetupPreference.SETUP_REF_INDEX_IDX:	
		case SetupPreference.SETUP_LFT_REF_INDEX_IDX:

			setVisibleLayout(2, pref);

			// The refractive-index types get a narrower filter range, from 0.0 to 9.999999.
			mEditText.setFilters(new InputFilter[] {new InputFilterMinMaxDouble(0.0, 9.999999)});
			mEditText.setText(pref.getValue());
			mEditText.setSelection(pref.getValue().length());
			break;

		default:
			break;
		}

	}

	//---------------------------------------------------------------
	//	항목 개수별로 보여줄 레이아웃을 설정한다
	//---------------------------------------------------------------
	private void setVisibleLayout(int type, SetupPreference pref)
	{

		// Mode 0 is the single list, mode 1 the two lists and mode 2 the text field. Exactly one
		// of the three layouts is left visible.
		switch(type)
		{
		case 0:
			mLlayout1.setVisibility(View.VISIBLE);
			mLlayout2.setVisibility(View.GONE);
			mLlayout3.setVisibility(View.GONE);

			// The single list is rebuilt from all of the preference's entries each time.
			mArrayList1.clear();

			CharSequence[] mEntries = pref.getEntries();

			for(int i = 0; i < mEntries.length; i++)
				mArrayList1.add(mEntries[i].toString());

			// The adapter is made only on the first load and after that reuses the refilled
			// mArrayList1.
			if(mAdapter1 == null)
			{
				mAdapter1 = new CheckPrefListViewAdapter(mContext, mArrayList1, mTyface);
				mListView1.setAdapter(mAdapter1);
			}

			mAdapter1.setAllChecked(false);

			// The row whose entry value equals the preference's current value is the one shown
			// checked.
			int idx = pref.findIndexOfValue(pref.getValue());

			mAdapter1.setChecked(idx);	

			// The list is sized to fit all of its rows before it is redrawn.
			setListViewHeightBasedOnChildren(mListView1);

			mAdapter1.notifyDataSetChanged();
			break;	

		case 1:
			mLlayout1.setVisibility(View.GONE);
			mLlayout2.setVisibility(View.VISIBLE);
			mLlayout3.setVisibility(View.GONE);

			// Both two-list adapters are built on the first two-list load only. loadLayout has
			// already filled their lists, split at list1Count.
			if(mAdapter2_1 == null)
			{
				mAdapter2_1 = new CheckPrefListViewAdapter(mContext, mArrayList2_1, mTyface);
				mListView2_1.setAdapter(mAdapter2_1);
			}

			if(mAdapter2_2 == null)
			{
				mAdapter2_2 = new CheckPrefListViewAdapter(mContext, mArrayList2_2, mTyface);
				mListView2_2.setAdapter(mAdapter2_2);
			}

			mAdapter2_1.setAllChecked(false);
			mAdapter2_2.setAllChecked(false);

			// A current value at or past the split is checked in the second list. Example:
			// list1Count 5 and index 7 check row 2 of the second list, while index 3 checks row 3
			// of the first.
			idx = pref.findIndexOfValue(pref.getValue());			

			if(idx >= list1Count && list1Count != 0)
				mAdapter2_2.setChecked(idx - list1Count);
			else			
				mAdapter2_1.setChecked(idx);	

			setListViewHeightBasedOnChildren(mListView2_1);
			setListViewHeightBasedOnChildren(mListView2_2);

			mAdapter2_1.notifyDataSetChanged();
			mAdapter2_2.notifyDataSetChanged();
			break;	

		case 2:

			mLlayout1.setVisibility(View.GONE);
			mLlayout2.setVisibility(View.GONE);
			mLlayout3.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	//---------------------------------------------------------------
	//	리스트뷰 높이를 설정한다.
	//---------------------------------------------------------------	
	private void setListViewHeightBasedOnChildren(ListView listView)
	{
		// Without an adapter there are no rows to measure, so the height is left unchanged.
		ListAdapter listAdapter = listView.getAdapter(); 
		if(listAdapter == null) 
		{
			return;
		}

		int totalHeight = 0;    
		for(int i=0; i < listAdapter.getCount();i++)
		{
			// Each row view is built and measured with unspecified size specs to get its natural
			// height.
			View listItem = listAdapter.getView(i, null, listView);    
			listItem.measure(0,0);      
			totalHeight += listItem.getMeasuredHeight();    
		}    

		ViewGroup.LayoutParams params = listView.getLayoutParams(); 
		// The height is the sum of the row heights plus one divider between each pair of rows.
		// Example: 5 rows of 40 px with 1 px dividers give 200 + 4 = 204.
		params.height = totalHeight+(listView.getDividerHeight() * (listAdapter.getCount()-1));    
		listView.setLayoutParams(params); 

		listView.requestLayout();
	}


	//---------------------------------------------------------------
	// 다이얼로그를 보여준다.
	//---------------------------------------------------------------
	public void show()
	{
		// Shows the popup centred over the parent view passed to the constructor. loadLayout
		// should run first so the right layout and values are in place.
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
			// Only the text-field types react to OK. The typed text is stored and sent, and this
			// listener does not close the popup itself.
			_Global.getInstance().mMp.start();

			switch(mType)
			{
			case SetupPreference.SETUP_REF_THR_IDX:
			case SetupPreference.SETUP_NON_REF_THR_IDX:
			case SetupPreference.SETUP_END_THR_IDX:
			case SetupPreference.SETUP_REF_INDEX_IDX:

			case SetupPreference.SETUP_LFT_REF_THR_IDX:
			case SetupPreference.SETUP_LFT_NON_REF_THR_IDX:
			case SetupPreference.SETUP_LFT_END_THR_IDX:
			case SetupPreference.SETUP_LFT_REF_INDEX_IDX:

				// 입력값을 설정 값으로 전달한다.
				String valueStr = mEditText.getText().toString();

				// The text goes into the preference as typed; only the input filter set in
				// loadLayout limits it.
				mPref.setValue(valueStr);

				Message msg = Message.obtain();
				msg.what = mType;
				msg.obj = mPref;
				mResultHandler.sendMessage(msg);

				break;

			default:
				break;
			}
		}
	};
}
