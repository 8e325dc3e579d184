package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.EventInfoListAdapter;
import com.belmevio.iom700ns.adapter.HorizontalListView;
import com.belmevio.iom700ns.adapter.TwoLineAdapter;
import com.belmevio.iom700ns.chart.OTDRChart;
import com.belmevio.iom700ns.data.EventInfoListData;
import com.belmevio.iom700ns.data.SetupPreference;
import com.belmevio.iom700ns.data.TwoLineListData;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.service.SerialClientInf;
import com.belmevio.iom700ns.util.DialogUtil;
import com.obbetec.fnms2.sor.EventType;
import com.obbetec.fnms2.sor.SORAPI;
import java.util.ArrayList;

import org.achartengine.GraphicalView;

/**
 * Screen that shows an OTDR trace chart with A/B/C/D markers, an event marker and switchable
 * bottom panels (setup, parameters, event list, marker info). mMode changes which controls exist,
 * and mTheme 0 switches to the black drawable set.
 */
public class MeasurementActivity extends Activity implements
		View.OnTouchListener, I_Server {

	public static boolean isCreated = false;

	private String mChartTitle = "";

	private FrameLayout mLayout;

	private OTDRChart mOtdrChart = null;
	private View mChartView = null;

	private Marker mMarkerA;
	private Marker mMarkerB;
	private Marker mMarkerC;
	private Marker mMarkerD;
	private Marker mMarkerEvent;

	private int mMarkerMode = 0;

	private Context ctx = null;

	private GridView mParameterGridView;
	private SetupPreference mCtrlSampleDistance;
	private ArrayList<EventInfoListData> mEventListData;
	private EventInfoListAdapter mEventInfoAdapter;
	private HorizontalListView mEventListView;
	private TextView mEventListTextView;
	private Button mMarkerTopButton;
	private String mFilePath = "";
	private String mFileName = "";
	private int mMode = 0;

	private ToggleButton mAvgButton = null;
	private ToggleButton mRealtimeButton = null;
	private int mTheme = -1;
	private int mEventListCount = 0;

	boolean isMeasureRealTime = false;
	boolean isMeasureAvg = false;
	boolean bRequstingRowdata = false;
	private PopupWindow mWaitWindow = null;
	private View mWaitWindowView = null;
	private TextView mWaitWindowTextView = null;

	private int warningDelayTime = 3000;
	private int mWarningType = 0;
	private Handler mWarningDialogTimer = new Handler();
	private Handler mLoadingDialogTimer = new Handler();
	private int loadingdelayTime = 5000;

	private Typeface mTyface;

	private ImageView mSelectMenuIv;

	private LinearLayout mMarkInfoView;
	private TextView mMarkInfoABView;
	private TextView mMarkInfoBCView;
	private TextView mMarkInfoCDView;

	private ConfirmDialog mSaveSelectionDialog;

	private PopupWindow mCustomRealTimeProgressWindow;
	private View mCustomRealTimeLayout;
	private TextView mCustomRealTimeTextView;
	private RelativeLayout mPopupProgressWindow;
	private TextView mPopupProgressTextView;

	private Button mTogleSetup;
	private Button mTogleSave;
	private Button mTogleParameter;
	private Button mTogleEventList;

	private GridView mSetupGridView;

	private SORAPI mSorApi;

	/**
	 * Builds every view and listener. mTyface, mTheme and mMode are read throughout, so they must
	 * be set before this runs. The listeners dereference the markers, mWaitWindow and the grids,
	 * so those must exist before the user can tap.
	 */
	private void commonInit() {
		mOtdrChart = new OTDRChart();

		mLayout = (FrameLayout) findViewById(R.id.otdr_chart_frame);

		isCreated = true;

		Intent intent = getIntent();

		// getStringExtra returns null for a missing extra, so these fields can become null and
		// lose their "" defaults.
		mChartTitle = intent.getStringExtra("req_title");
		mFilePath = intent.getStringExtra("req_filepath");
		mFileName = intent.getStringExtra("req_filename");

		// The null checks keep a repeated call from building the progress views and popup a second
		// time.
		if (mPopupProgressWindow == null) {
			mPopupProgressWindow = (RelativeLayout) findViewById(R.id.process_r_lyt);
			mPopupProgressTextView = (TextView) findViewById(R.id.percent_lyt_text_new);
			mPopupProgressTextView.setTypeface(mTyface);
			mPopupProgressTextView.setText("0%");

			// swallows clicks so the views behind the progress overlay stay untouched
			mPopupProgressWindow.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
				}
			});
			
			
			TextView loading = (TextView)findViewById(R.id.percent_lyt_loading);
			loading.setTypeface(mTyface);
			
			if (mTheme == 0) {
				String selColor = "#ffffff";
				// ARGB hex: alpha 0x40 (64 of 255, about 25%) over black, giving a dimmed backdrop
				// behind white text.
				String selBgColor = "#40000000";
				ImageView iv = (ImageView) findViewById(R.id.percent_l_iv);
				iv.setImageResource(R.drawable.loading_rotate_new_black);
				mPopupProgressTextView.setTextColor(Color.parseColor(selColor));
				loading.setTextColor(Color.parseColor(selColor));
				mPopupProgressWindow.setBackgroundColor(Color
						.parseColor(selBgColor));
			}
		}

		if (mCustomRealTimeProgressWindow == null) {
			mCustomRealTimeLayout = getLayoutInflater().inflate(
					R.layout.loading_progress_popup_new, null);

			mCustomRealTimeTextView = (TextView) mCustomRealTimeLayout
					.findViewById(R.id.percent_center_tv);
			mCustomRealTimeTextView.setTypeface(mTyface);
			mCustomRealTimeTextView.setText("LOADING...");
			mCustomRealTimeTextView.setVisibility(View.VISIBLE);
			
			LinearLayout lyt = (LinearLayout)mCustomRealTimeLayout
					.findViewById(R.id.percent_lyt);
			lyt.setVisibility(View.GONE);

			mCustomRealTimeProgressWindow = new PopupWindow(
					mCustomRealTimeLayout, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Gives the popup a transparent background so only the inflated layout's own backdrop
			// is drawn.
			mCustomRealTimeProgressWindow.setBackgroundDrawable(new ColorDrawable(
					android.graphics.Color.TRANSPARENT));
			
			if (mTheme == 0) {
				String selColor = "#ffffff";
				String selBgColor = "#40000000";
				ImageView iv = (ImageView) mCustomRealTimeLayout
						.findViewById(R.id.percent_loding);
				RelativeLayout bg = (RelativeLayout) mCustomRealTimeLayout
						.findViewById(R.id.percent_bg);

				iv.setImageResource(R.drawable.loading_rotate_new_black);

				mCustomRealTimeTextView.setTextColor(Color
						.parseColor(selColor));

				bg.setBackgroundColor(Color.parseColor(selBgColor));
			}
			

		}

		// Must run before the realtime and averaging listeners can fire, because they show
		// mWaitWindow and write to mWaitWindowTextView.
		createThreadAndWaitDialog();

		mMarkInfoView = (LinearLayout) findViewById(R.id.marker_info_view);
		mMarkInfoView.setVisibility(View.GONE);

		TextView markTv = (TextView) findViewById(R.id.marker_info_a_b_title_tv);
		markTv.setTypeface(mTyface);
		markTv = (TextView) findViewById(R.id.marker_info_b_c_title_tv);
		markTv.setTypeface(mTyface);
		markTv = (TextView) findViewById(R.id.marker_info_c_d_title_tv);
		markTv.setTypeface(mTyface);

		mMarkInfoABView = (TextView) findViewById(R.id.marker_info_a_b_tv);
		mMarkInfoBCView = (TextView) findViewById(R.id.marker_info_b_c_tv);
		mMarkInfoCDView = (TextView) findViewById(R.id.marker_info_c_d_tv);
		mMarkInfoABView.setTypeface(mTyface);
		mMarkInfoBCView.setTypeface(mTyface);
		mMarkInfoCDView.setTypeface(mTyface);

		mMarkerTopButton = (Button) findViewById(R.id.measure_maker_top_btn);
		mMarkerTopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				// cycles: no markers -> A/B markers -> C/D markers -> no markers
				switch (mMarkerMode) {
				case 0:
					mMarkerMode = 1;
					if (mTheme == 0) {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_ab_button_black);
					} else {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_ab_button);
					}
					mMarkerA.show();
					mMarkerB.show();
					break;

				case 1:
					mMarkerMode = 2;
					if (mTheme == 0) {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_cd_button_black);
					} else {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_cd_button);
					}
					mMarkerC.show();
					mMarkerD.show();
					break;

				case 2:
					mMarkerMode = 0;
					if (mTheme == 0) {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_top_button_black);
					} else {
						mMarkerTopButton
								.setBackgroundResource(R.drawable.select_otdr_maker_top_button);
					}
					mMarkerA.hide();
					mMarkerB.hide();
					mMarkerC.hide();
					mMarkerD.hide();
					break;

				default:
					break;
				}
			}
		});

		// In mode 1 the button starts in the A/B state. The switch below only syncs the button
		// image to mMarkerMode and does not show any markers.
		if (mMode == 1) {
			mMarkerMode = 1;
		}

		switch (mMarkerMode) {
		case 0:
			if (mTheme == 0) {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_top_button_black);
			} else {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_top_button);
			}
			break;

		case 1:
			if (mTheme == 0) {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_ab_button_black);
			} else {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_ab_button);
			}
			break;

		case 2:
			if (mTheme == 0) {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_cd_button_black);
			} else {
				mMarkerTopButton
						.setBackgroundResource(R.drawable.select_otdr_maker_cd_button);
			}
			break;

		default:
			break;
		}

		Button mZoomButton = (Button) findViewById(R.id.measure_zoom_btn);
		mZoomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
					// The chart view may not exist yet, so zoom taps are ignored until it is
					// assigned.
					if (mChartView != null) {
						((GraphicalView) mChartView).zoomReset();
					}
			}
		});

		Button mZoomPlusButton = (Button) findViewById(R.id.measure_zoom_plus_btn);
		mZoomPlusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
					if (mChartView != null) {
						((GraphicalView) mChartView).zoomIn();
					}
			}
		});

		Button mZoomMinusButton = (Button) findViewById(R.id.measure_zoom_minus_btn);
		mZoomMinusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
					if (mChartView != null) {
						((GraphicalView) mChartView).zoomOut();
					}
			}
		});

		final Button makerViewButton = (Button) findViewById(R.id.measure_marker_btn);

		makerViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_Global.getInstance().mMp.start();

				mMarkInfoView.setVisibility(View.VISIBLE);
				mSelectMenuIv
						.setImageResource(R.drawable.otdr_list_marker_info_n);
				if (mTheme == 0) {
					mSelectMenuIv
							.setImageResource(R.drawable.black_otdr_list_point_marker_n);
				} else {
					mSelectMenuIv
							.setImageResource(R.drawable.otdr_list_marker_info_n);
				}

				// These guards cover a tap that comes before the grids and lists further down this
				// method are assigned.
				if (mSetupGridView != null) {
					mSetupGridView.setVisibility(View.GONE);
				}
				if (mParameterGridView != null) {
					mParameterGridView.setVisibility(View.GONE);
				}
				if (mEventListView != null) {
					mEventListView.setVisibility(View.GONE);
				}
				if (mEventListTextView != null) {
					mEventListTextView.setVisibility(View.GONE);
				}

			}
		});

		ImageView iv = (ImageView) findViewById(R.id.measure_lft_title);
		if (mMode == 3) {
			iv.setVisibility(View.VISIBLE);

		} else {
			iv.setVisibility(View.INVISIBLE);
		}

		initSetupMenuWindow();

		initPopupParameterWindow();

		mTogleSetup = (Button) findViewById(R.id.measure_setup_btn_bg_new);
		mTogleSetup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				_Global.getInstance().mMp.start();

				if (mTheme == 0) {
					mSelectMenuIv
							.setImageResource(R.drawable.black_otdr_list_point_setup_n);
				} else {
					mSelectMenuIv
							.setImageResource(R.drawable.otdr_list_point_setup_n);
				}

				// Unlike the guarded handlers, this one dereferences mSetupGridView directly, so
				// it must be non-null before this button is tapped.
				mSetupGridView.setVisibility(View.VISIBLE);
				mParameterGridView.setVisibility(View.GONE);
				mEventListView.setVisibility(View.GONE);
				mEventListTextView.setVisibility(View.GONE);
				mMarkInfoView.setVisibility(View.GONE);
			}
		});

		if (mMode == 1) {
			mTogleParameter = (Button) findViewById(R.id.measure_parameter_btn_bg_new);
			mTogleParameter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					_Global.getInstance().mMp.start();

					if (mTheme == 0) {
						mSelectMenuIv
								.setImageResource(R.drawable.black_otdr_list_point_parameter_n);
					} else {
						mSelectMenuIv
								.setImageResource(R.drawable.otdr_list_point_parameter_n);
					}

					if (mSetupGridView != null) {
						mSetupGridView.setVisibility(View.GONE);
					}
					mParameterGridView.setVisibility(View.VISIBLE);
					mEventListView.setVisibility(View.GONE);
					mEventListTextView.setVisibility(View.GONE);
					mMarkInfoView.setVisibility(View.GONE);
				}

			});

		} else {
			// Outside mode 1 the parameter button is removed entirely, and mTogleParameter stays
			// unassigned.
			RelativeLayout lyt = (RelativeLayout) findViewById(R.id.measure_parameter_btn_lyt);
			lyt.setVisibility(View.GONE);
		}

		mTogleEventList = (Button) findViewById(R.id.measure_eventinfo_btn_bg_new);
		mTogleEventList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_Global.getInstance().mMp.start();

				if (mTheme == 0) {
					mSelectMenuIv
							.setImageResource(R.drawable.black_otdr_list_point_eventlist_n);
				} else {
					mSelectMenuIv
							.setImageResource(R.drawable.otdr_list_point_eventlist_n);
				}

				if (mSetupGridView != null) {
					mSetupGridView.setVisibility(View.GONE);
				}
				mParameterGridView.setVisibility(View.GONE);
				// With no events, the "empty" text replaces the horizontal list. mEventListCount
				// must be kept in step with the adapter data.
				if (mEventListCount > 0) {
					mEventListTextView.setVisibility(View.GONE);
					mEventListView.setVisibility(View.VISIBLE);

				} else {
					mEventListTextView.setVisibility(View.VISIBLE);
					mEventListView.setVisibility(View.GONE);

				}

				mMarkInfoView.setVisibility(View.GONE);

			}

		});

		mTogleSave = (Button) findViewById(R.id.measure_save_btn_bg_new);
		mTogleSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				_Global.getInstance().mMp.start();

				// A second tap replaces any open dialog rather than stacking another on top of it.
				if (mSaveSelectionDialog != null && mSaveSelectionDialog.isShowing()) {
					mSaveSelectionDialog.dismiss();
				}
				mSaveSelectionDialog = null;

				String sorTitle;

				// Both branches wire the same actions. Only the title string differs. The first
				// button calls otdrSaveClick(0) and the second calls otdrSaveClick(1).
				if (mMode == 0 || mMode == 2 || mMode == 3) {
					sorTitle = getString(R.string.sor_save);
					mSaveSelectionDialog = new ConfirmDialog(ctx,
							(Typeface) mTyface, sorTitle,
							(String) getString(R.string.jpg_save), 0,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(0);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(1);
								}
							});
				} else {
					sorTitle = getString(R.string.sor_share);
					mSaveSelectionDialog = new ConfirmDialog(ctx,
							(Typeface) mTyface, sorTitle,
							(String) getString(R.string.jpg_save), 0,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(0);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									_Global.getInstance().mMp.start();

									mSaveSelectionDialog.dismiss();
									otdrSaveClick(1);
								}
							});
				}
				// The dialog fills the screen on a transparent window so its layout draws its own
				// backdrop. Touching outside does not cancel it.
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				int height = ViewGroup.LayoutParams.MATCH_PARENT;
				mSaveSelectionDialog.getWindow().setLayout(width, height);
				mSaveSelectionDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
				mSaveSelectionDialog.setCanceledOnTouchOutside(false);
				mSaveSelectionDialog.show();
			}
		});

		initPopupEventlistWindow();

		mRealtimeButton = (ToggleButton) findViewById(R.id.measure_realtime_btn_bg_new);
		// Realtime and averaging are wired only outside mode 1. In mode 1 their layouts are hidden
		// further down.
		if (mMode != 1) {
			mRealtimeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();

					// Runs before the connection check, so the parameters are refreshed even when
					// the click then does nothing.
					getParameterInfo();

					// While isConnection() is true, the click only plays the sound. The toggle
					// keeps the checked state Android already flipped.
					if (!isConnection()) {
						ImageView iv2 = (ImageView) findViewById(R.id.measure_realtime_iv);
						ToggleButton iv3 = ((ToggleButton) v);
						
						// Realtime cannot start during averaging, so the toggle and its icon are
						// reset to off.
						if (isMeasureAvg) {
							DialogUtil.MessageBoxNew(ctx, true, getString(R.string.avg_wait),
									mTyface);
							iv3.setChecked(false);

							if (mTheme == 0) {
								iv2.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
							} else {
								iv2.setImageResource(R.drawable.otdr_list_point_realtime_n);
							}

						}
						else if (isMeasureRealTime) {
							// The flags are cleared before the wait popup appears.
							// mLoadingDialogData then runs after loadingdelayTime (5000 ms).
							bRequstingRowdata = false;
							isMeasureRealTime = false;
							mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
							mWaitWindowTextView.setText(getString(R.string.str_stoping_realtime));
							mLoadingDialogTimer.postDelayed(mLoadingDialogData, loadingdelayTime);
							iv3.setChecked(false);
							if (mTheme == 0) {
								iv2.setImageResource(R.drawable.black_otdr_list_point_realtime_n);
							} else {
								iv2.setImageResource(R.drawable.otdr_list_point_realtime_n);
							}
						} else {
							showWarningPopup();
							// Set after showWarningPopup but before mWarningDialogData runs 3000
							// ms later, so the delayed step sees type 2 (realtime). The averaging
							// path uses 3.
							mWarningType = 2;
							mWarningDialogTimer.postDelayed(mWarningDialogData, warningDelayTime);
						}

					}
				}

			});
		}

		mAvgButton = (ToggleButton) findViewById(R.id.measure_avg_btn_bg_new);
		if (mMode != 1) {
			mAvgButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					_Global.getInstance().mMp.start();

					ImageView iv3 = (ImageView) findViewById(R.id.measure_avg_iv);
					
					// isChecked() already reflects the new state from this tap, so true means the
					// user asked to start averaging.
					if (mAvgButton.isChecked()) {
						getParameterInfo();

						if (!isConnection()) {
							// Averaging is refused while realtime is running, and the toggle is
							// unchecked again.
							if (isMeasureRealTime) {
								DialogUtil.MessageBoxNew(ctx, true,
										getString(R.string.realtime_stop_retry), mTyface);
								mAvgButton.setChecked(false);
							} else {
								showWarningPopup();
								mWarningType = 3;
								mWarningDialogTimer.postDelayed(mWarningDialogData,
										warningDelayTime);
							}
						}
					} else {
						if (mTheme == 0) {
							iv3.setImageResource(R.drawable.black_otdr_list_point_averaging_n);
						} else {
							iv3.setImageResource(R.drawable.otdr_list_point_averaging_n);
						}

						// The stop is sent only if averaging was actually running. The flag is
						// cleared before avgStopAction runs.
						if (isMeasureAvg) {
							SerialClientInf.scanAvgStop();
							mWaitWindow.showAtLocation(mWaitWindowView, Gravity.CENTER, 0, 0);
							mWaitWindowTextView.setText(getString(R.string.str_stoping_avg));
							isMeasureAvg = false;
							avgStopAction();
						}
					}

				}
			});
		}

		initInputPopupWindow();

		ArrayList<TwoLineListData> parameterArrayList = new ArrayList<TwoLineListData>();
		// Row positions 0 through 7 follow insertion order. The values start empty and are filled
		// in elsewhere.
		int nIndex = 0;
		parameterArrayList.add(new TwoLineListData(nIndex++, "Distance(km)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Total Loss(dB)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Sample distance(m)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Range(km)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Pulse width(nsec)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Wavelength(nm)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Averaging time(sec)", ""));
		parameterArrayList.add(new TwoLineListData(nIndex++, "Refractive index", ""));

		mParameterGridView = (GridView) findViewById(R.id.parameter_grid_view);

		TwoLineAdapter parameterAdapter = new TwoLineAdapter(getBaseContext(),
				R.layout.listview_twolinedata, parameterArrayList);

		mParameterGridView.setAdapter(parameterAdapter);
		mParameterGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				_Global.getInstance().mMp.start();
			}
		});
		mParameterGridView.setVisibility(View.GONE);

		// The sample-distance entry is reset to "0.000 m" only when both the setup grid and the
		// control exist.
		if (mSetupGridView != null) {
			if (mCtrlSampleDistance != null) {
				String otdrVaule = "0.000 m";

				mCtrlSampleDistance.setValue(otdrVaule);
				setUpPreferenceChange(mCtrlSampleDistance, otdrVaule);
			}
		}

		mEventListData = new ArrayList<EventInfoListData>();

		mEventInfoAdapter = new EventInfoListAdapter(getBaseContext(),
				R.layout.listview_event_info, mEventListData);

		mEventListView = (HorizontalListView) findViewById(R.id.event_info_list_view);

		mEventListView.setAdapter(mEventInfoAdapter);
		mEventListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, 
					View view, int position, long id) {
				_Global.getInstance().mMp.start();
				if (mSorApi != null) {
					// The tapped list position is taken to be the same as the SORAPI event index.
					for (int i = 0; i < mSorApi.event_cnt(); i++) {
						EventType event = mSorApi.get_event(i);
						if (i == position) {
							// tapping the already marked event removes its marker
							if (mMarkerEvent.getEventIndex() == i) {
								mMarkerEvent.hide();
								mMarkerEvent.setEventIndex(-1);
								return;
							}
							String strEventName = eventToString(event.getEve_type(), i);
							mMarkerEvent.setEventInfo(strEventName, i);
							// The cast to double forces floating-point division, so 12500 becomes
							// 12.5 rather than 12.
							mMarkerEvent.moveMarker((double) (event.getStart_mt() / (double) 1000));
							mMarkerEvent.checkMakerPosition();
							view.setSelected(true);
							break;
						}
					}
				}
			}
		});
		mEventListView.setVisibility(View.GONE);

		mEventListTextView = (TextView) findViewById(R.id.event_info_no_event_text_view);
		mEventListTextView.setTypeface(mTyface);
		mEventListTextView.setText(R.string.str_event_empty);
		mEventListTextView.setVisibility(View.GONE);

		mSelectMenuIv = (ImageView) findViewById(R.id.measure_menu_icon);
		// The default panel icon is setup. Mode 1 replaces it below with the parameter icon and
		// shows the parameter grid.
		if (mTheme == 0) {
			mSelectMenuIv
					.setImageResource(R.drawable.black_otdr_list_point_setup_n);
		} else {
			mSelectMenuIv
					.setImageResource(R.drawable.otdr_list_point_setup_n);
		}

		if (mMode == 1) {
			RelativeLayout realtimeLyt = (RelativeLayout) findViewById(R.id.measure_realtime_btn_lyt);
			RelativeLayout avgLyt = (RelativeLayout) findViewById(R.id.measure_avg_btn_lyt);
			RelativeLayout setupLyt = (RelativeLayout) findViewById(R.id.measure_setup_btn_lyt);
			realtimeLyt.setVisibility(View.GONE);
			avgLyt.setVisibility(View.GONE);
			setupLyt.setVisibility(View.GONE);
			mParameterGridView.setVisibility(View.VISIBLE);
			mSelectMenuIv
					.setImageResource(R.drawable.otdr_list_point_parameter_n);
			if (mTheme == 0) {
				mSelectMenuIv
						.setImageResource(R.drawable.black_otdr_list_point_parameter_n);
			} else {
				mSelectMenuIv
						.setImageResource(R.drawable.otdr_list_point_parameter_n);
			}
		}
	}

}
