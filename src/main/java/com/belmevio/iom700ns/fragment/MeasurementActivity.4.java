package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.PreferenceAdapter;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MeasurementActivity extends Activity implements View.OnTouchListener, I_Server {

	private static final String TAG = MeasurementActivity.class.getSimpleName();

	private int mMode = 0;

	private SetupPreference mCtrlWaveLength;          // 파장
	private SetupPreference mCtrlPulseWidth;          // 펄스폭
	private SetupPreference mCtrlRange;               // 거리
	private SetupPreference mCtrlAvgTime;             // 평균 시간
	private SetupPreference mCtrlReflectThr;          // 반사 임계값
	private SetupPreference mCtrlNonReflectThr;       // 비반사 임계값
	private SetupPreference mCtrlEndThr;              // 종료 임계값
	private SetupPreference mCtrlRefractiveIndex;     // 굴절률
	private SetupPreference mCtrlSampleDistance;      // 샘플간 거리

	private GridView mSetupGridView;
	private PreferenceAdapter mPreferenceAdapter;
	private ArrayList<SetupPreference> mPreferenceArrayList;

	// 0 : 검정 테마
	private int mTheme = -1;

	// HW 에서 얻어올 스펙 정보
	private int mSpecWaveLength = 0;                    // 파장 튜닝 가능 영역
	/**
	 * Stays '\0' until initSpec runs; any value other than 'A', including this one, selects the
	 * "_3_" pulse width tables.
	 */
	private char mSpecPulseWidth = '\0';                // 펄스폭 분기



	/**
	 * Plain lexicographic order, which matches numeric order only because every wavelength value
	 * has four digits.
	 */
	private Comparator<String> cmpAsc = new Comparator<String>() {

		@Override
		public int compare(String o1, String o2) {
			return o1.compareTo(o2);
		}
	};

	/**
	 * Each view gets its black variant when mTheme is 0 and the default one otherwise. Every id
	 * must exist in the current layout, or findViewById returns null and the call throws.
	 */
	private void setTheme() {
		ImageView iv = (ImageView) findViewById(R.id.otdr_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_background_02);
		} else {
			iv.setImageResource(R.drawable.background_01);
		}

		iv = (ImageView) findViewById(R.id.otdr_menu_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_menu_background_01);
		} else {
			iv.setImageResource(R.drawable.otdr_menu_background_01);
		}

		ToggleButton tb = (ToggleButton) findViewById(R.id.measure_realtime_btn_bg_new);
		if (mTheme == 0) {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector_black);
		} else {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector);
		}

		iv = (ImageView) findViewById(R.id.measure_realtime_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
		} else {
			iv.setImageResource(R.drawable.otdr_list_point_realtime_n);
		}

		tb = (ToggleButton) findViewById(R.id.measure_avg_btn_bg_new);
		if (mTheme == 0) {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector_black);
		} else {
			tb.setBackgroundResource(R.drawable.toggle_otdr_list_selector);
		}

		iv = (ImageView) findViewById(R.id.measure_avg_iv);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_list_point_averaging_n);
		} else {
			iv.setImageResource(R.drawable.otdr_list_point_averaging_n);
		}

		Button bt = (Button) findViewById(R.id.measure_marker_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_marker_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_marker_button);
		}

		bt = (Button) findViewById(R.id.measure_setup_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_setup_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_setup_button);
		}

		bt = (Button) findViewById(R.id.measure_parameter_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_parameter_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_parameter_button);
		}

		bt = (Button) findViewById(R.id.measure_eventinfo_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_event_list_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_event_list_button);
		}

		bt = (Button) findViewById(R.id.measure_save_btn_bg_new);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_list_save_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_list_save_button);
		}


		bt = (Button) findViewById(R.id.measure_maker_top_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_maker_top_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_maker_top_button);
		}

		bt = (Button) findViewById(R.id.measure_zoom_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_button);
		}

		bt = (Button) findViewById(R.id.measure_zoom_plus_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_plus_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_plus_button);
		}

		bt = (Button) findViewById(R.id.measure_zoom_minus_btn);
		if (mTheme == 0) {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_minus_button_black);
		} else {
			bt.setBackgroundResource(R.drawable.select_otdr_zoom_minus_button);
		}


		iv = (ImageView) findViewById(R.id.marker_info_a_b_iv_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_marker_list_bg_02);
		} else {
			iv.setImageResource(R.drawable.otdr_marker_list_bg_02);
		}

		iv = (ImageView) findViewById(R.id.marker_info_b_c_iv_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_marker_list_bg_02);
		} else {
			iv.setImageResource(R.drawable.otdr_marker_list_bg_02);
		}


		iv = (ImageView) findViewById(R.id.marker_info_c_d_iv_bg);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_marker_list_bg_02);
		} else {
			iv.setImageResource(R.drawable.otdr_marker_list_bg_02);
		}

		iv = (ImageView) findViewById(R.id.measure_menu_line);
		if (mTheme == 0) {
			iv.setImageResource(R.drawable.black_otdr_menu_line_01);
		} else {
			iv.setImageResource(R.drawable.otdr_menu_line_01);
		}

		TextView tv = (TextView) findViewById(R.id.marker_info_a_b_title_tv);
		// Title labels get the accent colour, value labels white or grey.
		String selColor = "";
		if (mTheme == 0) {
			selColor = "#ffd325";
		} else {
			selColor = "#00947c";
		}
		tv.setTextColor(Color.parseColor(selColor));

		TextView tv1 = (TextView) findViewById(R.id.marker_info_a_b_tv);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv1.setTextColor(Color.parseColor(selColor));


		TextView tv2 = (TextView) findViewById(R.id.marker_info_b_c_title_tv);
		if (mTheme == 0) {
			selColor = "#ffd325";
		} else {
			selColor = "#00947c";
		}
		tv2.setTextColor(Color.parseColor(selColor));

		TextView tv3 = (TextView) findViewById(R.id.marker_info_b_c_tv);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv3.setTextColor(Color.parseColor(selColor));

		TextView tv4 = (TextView) findViewById(R.id.marker_info_c_d_title_tv);
		if (mTheme == 0) {
			selColor = "#ffd325";
		} else {
			selColor = "#00947c";
		}
		tv4.setTextColor(Color.parseColor(selColor));

		TextView tv5 = (TextView) findViewById(R.id.marker_info_c_d_tv);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv5.setTextColor(Color.parseColor(selColor));

		TextView tv6 = (TextView) findViewById(R.id.event_info_no_event_text_view);
		if (mTheme == 0) {
			selColor = "#ffffff";
		} else {
			selColor = "#646464";
		}
		tv6.setTextColor(Color.parseColor(selColor));
	}

	private void initProgressDialog() {
		initWaitWindow();

	}

	private void initSpec() {
		// mSpec must hold at least seven characters: characters 2 to 5 are the wavelength digit
		// codes and character 6 the pulse width branch. A shorter string throws
		// StringIndexOutOfBoundsException, and a non-digit in 2 to 5 throws NumberFormatException.
		String spec = TDIServiceData.getInstance().mSpec;

		String waveLength = spec.substring(2, 6);

		String plusWidth = spec.substring(6, 7);

		CommonUtil.LogI(TAG, "initSpec waveLength : " + waveLength);
		CommonUtil.LogI(TAG, "initSpec plusWidth : " + plusWidth);

		// Leading zeros vanish here; "0125" becomes 125, whose thousands digit 0 then adds no
		// wavelength.
		mSpecWaveLength = Integer.parseInt(waveLength);
		mSpecPulseWidth = plusWidth.charAt(0);
	}

	/**
	 * Only modes 0, 2 and 3 build the setup grid; any other mMode does nothing here.
	 */
	private void measurmentInit() {
		if (mMode == 0
				|| mMode == 2
				|| mMode == 3) {
			// Setup 설정값을 초기화 한다.
			initSpec();
			// initSpec must run first, because the wavelength and pulse width lists are built from
			// the fields it sets.
			setUpPreferenceInit();

			// checkHWParameter 를 호출한다.
			checkHWParameter();
		}
	}

	private void checkHWParameter() {
		// HW Data 요청
		SerialClientInf.checkHWParameter();
	}

	// 환경설정 수정
	public void setUpPreferenceChange(SetupPreference pre, Object newValue) {
		// Applies a new value to one setup item. newValue must be a String or the cast throws, and
		// a null pre skips everything because instanceof is false for null.
		final String value = (String) newValue;
		if (pre instanceof SetupPreference) {
			// 반사 임계값, 비반사 임계값, 종료 임계값, 굴절률, 샘플간 거리
			if (pre == mCtrlReflectThr || pre == mCtrlNonReflectThr
					|| pre == mCtrlEndThr || pre == mCtrlRefractiveIndex
					|| pre == mCtrlSampleDistance) {
				// Free-text items only change their summary, shown as typed; setValue is not
				// called and no entry lookup can fail here.
				SetupPreference pref = (SetupPreference) pre;
				CommonUtil.LogW("setUpPreferenceChange", "1. value : " + value);
				pref.setSummary(value);
				// notifyDataSetChanged 실행
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter is notified on the UI thread, so this method may be called
						// from a non-UI thread.
						mPreferenceAdapter.notifyDataSetChanged();
						CommonUtil.LogW("setUpPreferenceChange", "notifyDataSetChanged 1");
					}
				});

			} else {
				SetupPreference pref = (SetupPreference) pre;
				// idx is -1 when value is not one of the entry values; this is checked below.
				int idx = pref.findIndexOfValue(value);
				if (mMode == 0 || mMode == 3) {
					// 거리설정이 변경되었을때 펄스폭을 자동으로 설정해 준다.
					if (mCtrlRange == pre) {
						// 현재의 펄스폭 값을 기억해 두자.
						int nStorePulseWidth = Integer.parseInt(mCtrlPulseWidth.getValue());

						// Range indexes 1 to 5 switch the pulse width to the short list. Index 0,
						// indexes above 5 and an unknown range value (idx -1) restore the default
						// list, the last one just before the activity finishes below.
						if (idx > 0 && idx <= 5) {
							// 짧은 펄스폭을 입력할수 있도록 한다.
							setEntryPulseWidth(1);

							// The short list is installed before this recursive call, so "10" is
							// looked up in that list and must be one of its entry values.
							if (nStorePulseWidth > 100) {
								// 펄스폭을 10 으로 바꿔준다.
								setUpPreferenceChange(mCtrlPulseWidth, "10");
							}

						} else {
							// 기본 펄스폭 목록을 사용한다.
							setEntryPulseWidth(0);
						}
					}
				}
				// An unknown value ends the screen: the optic master is cleared, result 3637
				// carries the message under "res_error", and nothing about this item is stored.
				if (idx < 0) {
					String strMessage = String.format(
							Locale.getDefault(),
							getString(com.belmevio.iom700ns.R.string.str_wrong_value)
									+ "(%s %s)", pre.getTitle(), value);

					// Finish
					Intent intent = new Intent();
					intent.putExtra("res_error", strMessage);

					// 이곳에 오면 옵틱마스터 해제한다.
					clearOpticMaster();

					setResult(3637, intent);
					finish();
					return;
				}
				CommonUtil.LogW("setUpPreferenceChange", "2. pref.getEntries()[idx] : " + pref.getEntries()[idx]);
				// The summary shows the entry label at idx, while the stored value stays the raw
				// value string.
				pref.setSummary(pref.getEntries()[idx]);
				pref.setValue(newValue.toString());
				// notifyDataSetChanged 실행
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPreferenceAdapter.notifyDataSetChanged();
						CommonUtil.LogW("setUpPreferenceChange", "notifyDataSetChanged 2");
					}
				});
			}
		}
	}

	/**
	 * type 0 selects the default list, 2 the PON list, and 1 or any other value the short list.
	 * For the default and short lists, spec 'A' picks the plain tables and every other character
	 * the "_3_" tables.
	 */
	private void setEntryPulseWidth(int type) {
		if (type == 0) {
			if (mSpecPulseWidth == 'A') {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_entries);
			} else {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_3_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_3_entries);
			}
		} else if(type == 2){
			mCtrlPulseWidth.setEntryValues(R.array.pulse_width_pon_values);
			mCtrlPulseWidth.setEntries(R.array.pulse_width_pon_entries);
		} else {
			if (mSpecPulseWidth == 'A') {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_short_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_short_entries);
			} else {
				mCtrlPulseWidth.setEntryValues(R.array.pulse_width_3_short_values);
				mCtrlPulseWidth.setEntries(R.array.pulse_width_3_short_entries);
			}


		}

	}

	/**
	 * Appends one wavelength for a digit code from 1 to 5; codes 0 and 6 to 9 add nothing. With
	 * except1650 true, code 3 is skipped as well. Null lists are ignored.
	 */
	private void setWaveLength(int spec, List<String> entryList, List<String> entryValueList, boolean except1650) {
		if (entryList == null || entryValueList == null) {
			return;
		}

		if (except1650 && spec == 3) {
			// 스펙 값 3 (1625 nm) 은 제외한다.
			return;
		}

		switch (spec) {
			case 1:
				entryList.add("1310 nm");
				entryValueList.add("1310");
				break;
			case 2:
				entryList.add("1550 nm");
				entryValueList.add("1550");
				break;
			case 3:
				entryList.add("1625 nm");
				entryValueList.add("1625");
				break;
			case 4:
				entryList.add("1650 nm");
				entryValueList.add("1650");
				break;
			case 5:
				entryList.add("1490 nm");
				entryValueList.add("1490");
				break;
		}
	}

	private void setUpPreferenceInit() {
		if (mPreferenceArrayList == null) {
			mPreferenceArrayList = new ArrayList<>();
		}
		// The list is rebuilt on every call, but each preference object is created only once and
		// reused, so its id follows the mode in force at first creation.
		mPreferenceArrayList.clear();

		if (mCtrlWaveLength == null) {
			if (mMode == 3) {
				mCtrlWaveLength = new SetupPreference(this, 111);
				mCtrlWaveLength.setValue("1625");
			} else {
				mCtrlWaveLength = new SetupPreference(this, 1);
			}
		}

		List<String> entryList = new ArrayList<>();
		List<String> entryValueList = new ArrayList<>();
		if (mMode == 3) {
			// Mode 3 always offers 1625 nm alone, whatever the spec digits are.
			setWaveLength(3, entryList, entryValueList, false);
		} else {
			// 파장 설정 하기 (스펙 값의 각 자리수가 하나의 파장을 나타낸다)
			int a1000 = mSpecWaveLength / 1000;
			// Example: spec 1235 gives the digits 1, 2, 3, 5, which yield 1310, 1550 and 1490 nm,
			// with 1625 dropped by except1650. A repeated digit adds the same wavelength twice.
			setWaveLength(a1000, entryList, entryValueList, true);

			int a100 = (mSpecWaveLength - (a1000 * 1000)) / 100;
			setWaveLength(a100, entryList, entryValueList, true);

			int a10 = (mSpecWaveLength - (a1000 * 1000) - (a100 * 100)) / 10;
			setWaveLength(a10, entryList, entryValueList, true);

			int a = (mSpecWaveLength - (a1000 * 1000) - (a100 * 100) - (a10 * 10)) / 1;
			setWaveLength(a, entryList, entryValueList, true);

			// The two lists are sorted separately. They stay paired only because each label is its
			// value plus " nm" and all values have four digits, giving 1310, 1490, 1550 in both.
			Collections.sort(entryValueList, cmpAsc);
			Collections.sort(entryList, cmpAsc);
		}

		CharSequence[] valuesList = entryValueList.toArray(new CharSequence[entryValueList.size()]);
		CharSequence[] entriesList = entryList.toArray(new CharSequence[entryList.size()]);

		mCtrlWaveLength.setEntryValue(valuesList);
		mCtrlWaveLength.setEntry(entriesList);
		mPreferenceArrayList.add(mCtrlWaveLength);

		// 펄스폭 설정 하기
		if (mMode == 0) {
			if (mCtrlPulseWidth == null) {
				mCtrlPulseWidth = new SetupPreference(this, 2);
				setEntryPulseWidth(0);
			}
			mPreferenceArrayList.add(mCtrlPulseWidth);

			if (mCtrlRange == null) {
				mCtrlRange = new SetupPreference(this, 3);
				mCtrlRange.setEntryValues(R.array.range_values);
				mCtrlRange.setEntries(R.array.range_entries);
			}

			mPreferenceArrayList.add(mCtrlRange);
		} else if (mMode == 3) {
			if (mCtrlPulseWidth == null) {
				mCtrlPulseWidth = new SetupPreference(this, 112);
				setEntryPulseWidth(0);
			}

			mPreferenceArrayList.add(mCtrlPulseWidth);

			if (mCtrlRange == null) {
				mCtrlRange = new SetupPreference(this, 113);
				mCtrlRange.setEntryValues(R.array.range_values);
				mCtrlRange.setEntries(R.array.range_entries);
			}

			mPreferenceArrayList.add(mCtrlRange);
		} else {
			// Reached only in mode 2 from measurmentInit; it uses the PON pulse width and range
			// lists.
			if (mCtrlPulseWidth == null) {
				mCtrlPulseWidth = new SetupPreference(this, 9);
				setEntryPulseWidth(2);
			}
			mPreferenceArrayList.add(mCtrlPulseWidth);

			if(mCtrlRange == null) {
				mCtrlRange = new SetupPreference(this, 10);
				mCtrlRange.setEntryValues(R.array.range_pon_values);
				mCtrlRange.setEntries(R.array.range_pon_entries);
			}

			mPreferenceArrayList.add(mCtrlRange);
		}

		if (mCtrlAvgTime == null) {
			if (mMode == 3) {
				mCtrlAvgTime = new SetupPreference(this, 114);
			} else {
				mCtrlAvgTime = new SetupPreference(this, 4);
			}

			mCtrlAvgTime.setEntryValues(R.array.time_values);
			mCtrlAvgTime.setEntries(R.array.time_entries);
		}

		mPreferenceArrayList.add(mCtrlAvgTime);

		if (mCtrlReflectThr == null) {
			if (mMode == 3) {
				mCtrlReflectThr = new SetupPreference(this, 115);
			} else {
				mCtrlReflectThr = new SetupPreference(this, 5);
			}
		}

		mPreferenceArrayList.add(mCtrlReflectThr);

		if (mCtrlNonReflectThr == null) {

			if (mMode == 3) {
				mCtrlNonReflectThr = new SetupPreference(this, 116);
			} else {
				mCtrlNonReflectThr = new SetupPreference(this, 6);
			}
		}

		mPreferenceArrayList.add(mCtrlNonReflectThr);


		if (mCtrlEndThr == null) {

			if (mMode == 3) {
				mCtrlEndThr = new SetupPreference(this, 117);
			} else {
				mCtrlEndThr = new SetupPreference(this, 7);
			}
		}

		mPreferenceArrayList.add(mCtrlEndThr);


		if (mCtrlRefractiveIndex == null) {

			if (mMode == 3) {
				mCtrlRefractiveIndex = new SetupPreference(this, 118);
			} else {
				mCtrlRefractiveIndex = new SetupPreference(this, 8);
			}
		}

		mPreferenceArrayList.add(mCtrlRefractiveIndex);


		if (mCtrlSampleDistance == null) {
			// Sample distance keeps id 11 in every mode.
			mCtrlSampleDistance = new SetupPreference(this, 11);
		}

		mPreferenceArrayList.add(mCtrlSampleDistance);

		// The adapter is filled only on the first call. Later calls re-attach it, and it keeps the
		// preference instances added first, which are the same reused objects.
		if (mPreferenceAdapter == null) {
			mPreferenceAdapter = new PreferenceAdapter(this);
			mPreferenceAdapter.addAll(mPreferenceArrayList);
		}
		mSetupGridView = (GridView) findViewById(R.id.setup_grid_view);
		mSetupGridView.setAdapter(mPreferenceAdapter);

		mSetupGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Position 8 is the sample distance item only because it is the ninth preference added
			// above; changing the add order breaks this skip.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 8 번째 항목(샘플간 거리)은 선택하지 않는다.
				if (position != 8) {
					_Global.getInstance().mMp.start();
					selectSetUpList(position);
				}
			}
		});

		mSetupGridView.setVisibility(View.VISIBLE);
	}

}
