/*
 * Lists locally stored measurement files (names containing ".sor") and snapshot images (".jpg") in
 * one shared ListView, with two tab buttons that switch between the modes and buttons that open,
 * delete or download files. mSorFileArray is the one list passed to every CheckListViewAdapter
 * built here, and showMode rebuilds it from the folder for the current mode. Deletion and opening
 * index that list by the row positions the adapter reports. pHandler takes numeric message codes
 * from this class and from the dialogs it is passed to, and tdiReceiver reacts to device-service
 * broadcasts. Downloading needs a server login: authLogin goes through an external authentication
 * app, mMessageReceiver handles its reply, and onListener handles the reply to
 * ServerManager.loginAuth.
 */
package com.belmevio.iom700ns.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivan.smartwork.OAuth.RequestService;
import com.belmevio.iom700ns.R;
import com.belmevio.iom700ns._Global;
import com.belmevio.iom700ns.adapter.CheckListClickListener;
import com.belmevio.iom700ns.adapter.CheckListViewAdapter;
import com.belmevio.iom700ns.server.I_Server;
import com.belmevio.iom700ns.server.ServerData;
import com.belmevio.iom700ns.server.ServerHeader;
import com.belmevio.iom700ns.server.ServerManager;
import com.belmevio.iom700ns.server.ServerRequest;
import com.belmevio.iom700ns.service.TDIServiceData;
import com.belmevio.iom700ns.util.CommonUtil;
import com.belmevio.iom700ns.util.DialogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FileViewActivity extends Activity implements CheckListClickListener, I_Server , CheckListViewAdapter.CheckListButtonClickListener {

    /**
     * Intent extra key that onCreate reads to pick the first mode. A missing extra gives -1, which
     * matches no case in showMode, so the list starts empty and the tab images keep their layout
     * defaults.
     */
    public static final String 	VIEW_MODE 			= "view_mode";
    /**
     * This is the field default, but showMode has cases only for MODE_SOR_VIEW and MODE_JPG_VIEW,
     * so this value fills no list.
     */
    public static final int 	MODE_FILE_VIEW 		= 0;
    public static final int 	MODE_SOR_VIEW 		= 1;
    public static final int 	MODE_JPG_VIEW 		= 12;


    private static final String TAG = FileViewActivity.class.getSimpleName();
    static private final String TAG_CURRENT = "FragmentSelectWork ";

    private ProgressDialog mWaitDialog;
    /**
     * Holds .sor names in SOR mode and .jpg names in JPG mode. Its positions must match the
     * adapter rows, because isCheckDelete, deleteFile and onListBtnClick look up entries by
     * adapter index.
     */
    private ArrayList<String> mSorFileArray = new ArrayList<String>();
    private ListView	      mSorListView = null;

    private int mMode = MODE_FILE_VIEW;

    private ProgressDialog mProgressDlg = null;
    /**
     * Started only in pHandler's default branch and cancelled at the top of every message pHandler
     * handles, so a new message stops the previous countdown before anything else runs.
     */
    private CountDownTimer mDownloadTimer = null;
    private CheckListViewAdapter mAdapter = null;
    private String mProgMessage = null;
    /**
     * Shown by the default pHandler branch, then raised by one on each tick of mDownloadTimer.
     */
    private int mProgValue = 0;
    private int mDownloadFileIndex = 0;

    private ImageView fileViewerSorBg = null;
    private ImageView fileViewerSor = null;
    private ImageView fileViewerJpgBg = null;
    private ImageView fileViewerJpg = null;
    private TextView emptyTextView = null;

    private Typeface mTyface = null;

    private ConfirmDialog deleteDialog = null;

    private RelativeLayout fileViewerSorBtn = null;
    private RelativeLayout fileViewerJpgBtn = null;
    private Button fileViewerSorDelBtn = null;
    private Button fileViewerJpgDelBtn = null;
    private Button fileViewerSorDownBtn = null;

    private LinearLayout fileViewerJpgLyt = null;
    private LinearLayout fileViewerSorLyt = null;

    /**
     * Dispatches on msg.what: 0 closes the progress dialog, 1001 rebuilds the adapter, 1009 and
     * 1010 show warnings, 9999 shows an error code, 6969 rescans the SOR folder, and any other
     * code updates the progress dialog. It is also passed to SorDownloadDialog and LoginDialog so
     * those dialogs can post to this screen.
     */
    private Handler pHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Cancelling first means a late tick from an older countdown cannot move the progress
            // bar after a newer message has been handled.
            if(mDownloadTimer != null) {
                mDownloadTimer.cancel();
                mDownloadTimer = null;
            }
            if(msg.what == 0) {
                if(mProgressDlg != null) {
                    mProgressDlg.dismiss();
                }
            }
            else if(msg.what == 1001) {
            	if ( mWaitDialog != null ) 
                {
                    if ( mWaitDialog.isShowing() ) 
                    {
                        mWaitDialog.dismiss();
                    }
                }
                
                // 1001 is sent by tdiReceiver after it has filled mSorFileArray from the device's
                // list, so the adapter is rebuilt here with those generated names.
                mAdapter = new CheckListViewAdapter(FileViewActivity.this, mSorFileArray, mTyface, true, FileViewActivity.this, FileViewActivity.this);
            	mSorListView.setAdapter(mAdapter);
            }
            else if(msg.what == 1009) {// Sor File List 불러오기 실패
                if ( mWaitDialog != null ) {
                    if ( mWaitDialog.isShowing() ) {
                        mWaitDialog.dismiss();
                    }
                }
                String message = String.format(Locale.getDefault(), "파일 리스트를 읽어오는데 실패하였습니다.");
                DialogUtil.MessageBoxNew(FileViewActivity.this, getString(R.string.str_warning), message, mTyface);
            }
            else if(msg.what == 1010)
            {
                if ( mWaitDialog != null ) {
                    if ( mWaitDialog.isShowing() ) {
                        mWaitDialog.dismiss();
                    }
                }
                String message = String.format(Locale.getDefault(), "저장된 파일이 없습니다.");
                DialogUtil.MessageBoxNew(FileViewActivity.this, getString(R.string.str_warning), message, mTyface);
            }
            else if(msg.what == 9999)
            {
                String message;
                // arg1 is appended to the text, so a message with arg1 = 42 shows "9999: 42".
                message = String.format(Locale.getDefault(), "9999: " + msg.arg1);
                DialogUtil.MessageBoxNew(FileViewActivity.this, getString(R.string.str_warning), message, mTyface);
            }
            else if(msg.what == 7979){
            	boolean test = ServerData.getInstance().isLoginSuccess;
            }
            else if(msg.what == 6969) {
            	// Same scan as the SOR branch of showMode. A name matches if ".sor" appears
            	// anywhere in it, so "a.sor.bak" is included too.
            	String strLocalPath = _Global.getInstance().getSorDir();
               mSorFileArray.clear();
                File f = new File(strLocalPath);
                File[] file = f.listFiles();
                // If listFiles returns null (folder missing or unreadable), the list has already
                // been cleared here but no new adapter is set and the views are not changed.
                if (file != null) {
                    for (int i = 0; i < file.length; i++) {
                        // 확장자
                        if (file[i].getName().indexOf(".sor") != -1) {
                            mSorFileArray.add(file[i].getName());
                        }
                    }
                    // The test counts every entry in the folder, not only matches. A folder
                    // holding only other files still gets a new, empty adapter and the list is
                    // shown rather than the empty text.
                    if (file.length > 0) {
                        // Reverse natural order sorts names descending, so "b.sor" is listed above
                        // "a.sor".
                        Comparator<String> comparator = Collections.reverseOrder();
                        Collections.sort(mSorFileArray, comparator);
                        mAdapter = new CheckListViewAdapter(FileViewActivity.this, mSorFileArray, mTyface, true, FileViewActivity.this, FileViewActivity.this);
                        mSorListView.setAdapter(mAdapter);
                        showFileUI(true);
                    }
                }
            }
            else
            {
                // Any unlisted code lands here. It shows the stored message and value, then starts
                // an 11-second countdown that ticks once a second and adds 1 per tick, so a bar at
                // 50 with no further message climbs to about 60.
                mProgressDlg.setMessage(mProgMessage);
                mProgressDlg.setProgress(mProgValue);

                mDownloadTimer = new CountDownTimer(11000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        mProgressDlg.setProgress(++mProgValue);
                    }

                    @Override
                    public void onFinish() {
                    }
                };
                mDownloadTimer.start();
            }
        }
    };

    /**
     * Handles the device-service actions registered in registerBRReceiver. Because it is
     * registered without a Handler, onReceive runs on the main thread and can touch views
     * directly.
     */
    private BroadcastReceiver tdiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_FILE_LIST_COMPLTE"))// sor file receive
            {
                // Each entry in the shared file list is treated as a Unix time and turned into a
                // name: entry n becomes CommonUtil.unixTimeToString(n) + ".sor". These names are
                // not read from the local folder.
                final int sor_list_cnt = TDIServiceData.getInstance().fileList.size();
                String strFileName = "";
                mSorFileArray.clear();

                int i = 0;
                if(sor_list_cnt != 0) {
                    for(i = 0; i < sor_list_cnt; i++) {
                        strFileName = CommonUtil.unixTimeToString(TDIServiceData.getInstance().fileList.get(i).intValue()) +".sor";
                        mSorFileArray.add(strFileName);
                    }
                    // The adapter refresh is posted to pHandler, while the list's visibility
                    // changes right away in this call.
                    pHandler.sendEmptyMessage(1001);	// Sor file Array Update(Adapter)
                    showFileUI(true);
                }
                else
                {
                    // An empty device list shows the "no saved files" warning through pHandler and
                    // hides the list.
                    pHandler.sendEmptyMessage(1010);
                    showFileUI(false);
                }
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GETSORFILE_COMPLTE")) {
                // Only resets the shared rawList and eventList, creating them when null, so data
                // arriving later for the requested file starts from empty lists.
                if(TDIServiceData.getInstance().rawList == null) {
                    TDIServiceData.getInstance().rawList = new ArrayList<>();
                }
                else {
                    TDIServiceData.getInstance().rawList.clear();
                }
                if(TDIServiceData.getInstance().eventList == null) {
                    TDIServiceData.getInstance().eventList = new ArrayList<>();
                }
                else {
                    TDIServiceData.getInstance().eventList.clear();
                }
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELETE_ALL_COMPLTE")) {
                // After the device reports that all its files were deleted, this shows a notice
                // and the empty-list text; local files and mSorFileArray are not touched here.
                DialogUtil.MessageBoxNew(FileViewActivity.this,"파일 삭제","Optice Master내의\n측정 파일을 삭제하였습니다.",mTyface);
                showFileUI(false);
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_FILE_VIEW")) {
                // Each of these view-switch actions, and the close action, just closes this
                // screen.
                finish();
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW")) {
                finish();
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_OPM_VIEW")) {
                finish();
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_SOURCELD_VIEW")) {
                finish();
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_REDLD_VIEW")) {
                finish();
            }
            else if(action.equals("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY")) {
                finish();
            }
        }
    };
    
    /**
     * One slot shared by every authentication prompt. Each path dismisses and nulls the old dialog
     * before building a new one, so only one prompt is open at a time.
     */
    private ConfirmDialog authDialog = null;

	/**
	 * Built once by initAuthWaitWindow and then reused for every attempt.
	 */
	private PopupWindow	mAuthWaitWindow = null;
	private View mAuthWaitWindowView	  = null;
	private TextView	mAuthWaitWindowTextView	  = null;

	private Handler	mAuthWatingDelayTimer = new Handler();
	/**
	 * Starts one authentication attempt: shows the wait popup, listens for "ReceivedOAuth",
	 * requests a token, and arms a 3-second timeout. mMessageReceiver cancels that timeout when a
	 * reply arrives.
	 */
	private Runnable mAuthWatingDelayData = new Runnable() {
		@Override
		public void run() {
			// Drops any other queued copy of this runnable, so a retry posted twice starts only
			// one attempt.
			mAuthWatingDelayTimer.removeCallbacks(mAuthWatingDelayData);

			initAuthWaitWindow();

			mAuthWaitWindow.showAtLocation(mAuthWaitWindowView, Gravity.CENTER, 0, 0);

			// Registered on the application context, so the receiver's own unregister call must
			// use that same context.
			getApplicationContext().registerReceiver(mMessageReceiver, new IntentFilter("ReceivedOAuth"));
		    RequestService.RequestToken(FileViewActivity.this,"");

			mAuthDownloadWatingDelayTimer.postDelayed(mAuthDownloadWatingDelayData, 3000);
		}
	};

	private Handler	mAuthDownloadWatingDelayTimer  = new Handler();
	/**
	 * Timeout path for when no token reply arrives within 3 seconds. It closes the wait popup and
	 * offers a retry or the manual login dialog.
	 */
	private Runnable mAuthDownloadWatingDelayData = new Runnable() {
		@Override
		public void run() {
			mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);

			if(mAuthWaitWindow != null) {
                if(mAuthWaitWindow.isShowing()) {
                    mAuthWaitWindow.dismiss();
                }
            }

			if(authDialog != null) {
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(FileViewActivity.this, "로그인", "통합 인증 실패 했습니다.\n " +
                    "재시도 하시겠습니까?",getString(R.string.str_ok),
                    getString(R.string.str_close), _Global.getInstance().mTyface,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							// The retry posts the start runnable again after 100 ms, which
							// registers the receiver and arms a new timeout.
							mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 100);
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							loginDialog();
						}
					});

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            authDialog.getWindow().setLayout(width, height);
            authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            authDialog.setCanceledOnTouchOutside(false);
            authDialog.show();
		}
	};

    /**
     * 통합인증 앱과 데이터를 주고 받는 BroadCast Receiver.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Kept between deliveries, but every path below sets both values before they are read.
        String receiveMsg 		= "";
        boolean receiveYn 		= false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Result codes "100", "200" and "201" are treated as errors. Any other non-null text
            // is parsed as JSON holding a "name" field.
            String oAuthResult 	= intent.getStringExtra("OAuthResult");
            String oAuthToKen 	= intent.getStringExtra("OAuthToKen");

			if(mAuthWaitWindow != null) {
                if(mAuthWaitWindow.isShowing()) {
                    mAuthWaitWindow.dismiss();
                }
            }

			// Cancels the pending timeout so the retry dialog does not open after a reply has
			// already arrived.
			mAuthDownloadWatingDelayTimer.removeCallbacks(mAuthDownloadWatingDelayData);

            // Unregistering here means each registration handles one reply; the next attempt
            // registers again in mAuthWatingDelayData.
            FileViewActivity.this.getApplicationContext().unregisterReceiver(mMessageReceiver);

            // The token is stored even when the result is an error code or null.
            ServerData.getInstance().authToken = oAuthToKen;

            if(oAuthResult != null) {
                if (oAuthResult.equals("100")) {
                    receiveMsg = "토큰코드 : " + oAuthResult +
                            "\n토큰내용 : 네트워크 오류 발생.";
                    receiveYn = false;
                } else if (oAuthResult.equals("200")) {
                    receiveMsg = "토큰코드 : " + oAuthResult +
                            "\n토큰내용 : 토큰값 없음.";
                    receiveYn = false;
                } else if (oAuthResult.equals("201")) {
                    receiveMsg = "토큰코드 : " + oAuthResult +
                            "\n토큰내용 : 토큰값 만료.";
                    receiveYn = false;
                } else {
                    try
                    {
                        JSONObject recvData = new JSONObject(oAuthResult);
                        // The name is upper-cased, so {"name":"kim"} gives authID "KIM". A missing
                        // "name" throws JSONException and takes the failure branch.
                        ServerData.getInstance().authID =  recvData.getString("name").toUpperCase();
                        ServerData.getInstance().authLogin = true;
                        receiveMsg = "성공";
                        receiveYn = true;

                    }
                    catch (JSONException e)
                    {
                        receiveMsg = e.getMessage();
                        receiveYn = false;
                    }
                }
            } else {
                receiveYn = false;
                receiveMsg = "토큰코드 : " + oAuthResult +
                        "\n토큰내용 : 토큰 데이터가 존재하지 않습니다.";
            }
            Log.i("FragmentLogin", "oAuthResult = "+oAuthResult+" receiveMsg = "+receiveMsg);
            if(receiveYn) {
                DialogUtil.Toast(FileViewActivity.this, "통합 인증 성공");

                // The server's reply to this request comes back through onListener with request
                // type R_LOGIN_AUTH.
                ServerManager.getInstance().loginAuth(ServerData.getInstance().authID, oAuthToKen, FileViewActivity.this);
            } else {
                // A network error ("100") only shows a toast. Every other failure offers to open
                // the authentication app or fall back to the manual login dialog.
                if("100".equals(oAuthResult)) {
                    DialogUtil.Toast(FileViewActivity.this, "네트워크 오류 ");
                } else {
                    if(authDialog != null) {
                        authDialog.dismiss();
                        authDialog = null;
                    }

                    authDialog = new ConfirmDialog(FileViewActivity.this, "로그인",
                            "통합 인증 실패 하였습니다.\n현재 앱이 종료 되며 \n" +
                                    "인증을 위해 통합 인증앱 으로\n이동 하시겠습니까?",getString(R.string.str_ok),
                            getString(R.string.str_close), _Global.getInstance().mTyface,
                            new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent startLink = getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");
                                    startActivity(startLink);
                                    // Choosing to open the authentication app ends this app:
                                    // finishAffinity closes the task's activities and
                                    // System.exit(0) stops the process.
                                    FileViewActivity.this.finishAffinity();
                                    System.runFinalization();
                                    System.exit(0);
                                }
                            }, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _Global.getInstance().mMp.start();
                            authDialog.dismiss();
                            authDialog = null;

                            loginDialog();
                        }
                    });

                    int width = LinearLayout.LayoutParams.MATCH_PARENT;
                    int height = LinearLayout.LayoutParams.MATCH_PARENT;
                    authDialog.getWindow().setLayout(width, height);
                    authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    authDialog.setCanceledOnTouchOutside(false);
                    authDialog.show();
                }
            }
        }
    };
    private LoginDialog mLoginDialog = null;

    /**
     * function : OnCreate
     * @param savedInstanceState
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Locale Setting 
		_Global.getInstance().changeLanguageForApp(this);

        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.file_viewer);
        
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        
        mTyface = CommonUtil.loadTypefaceNanumGothic(this);

        // -1 is the default when VIEW_MODE is missing; see VIEW_MODE for what showMode then does.
        mMode = this.getIntent().getIntExtra(VIEW_MODE, -1);

        emptyTextView = (TextView)findViewById(R.id.file_viewer_empty);
        
        mSorListView = (ListView)findViewById(R.id.file_viewer_list_lv);
        mSorListView.setSelected(true);
        
        fileViewerSorBg = (ImageView)findViewById(R.id.file_viewer_sor_bg_iv);
        fileViewerSor = (ImageView)findViewById(R.id.file_viewer_sor_iv);  
               
        fileViewerJpgBg = (ImageView)findViewById(R.id.file_viewer_jpg_bg_iv);
        fileViewerJpg = (ImageView)findViewById(R.id.file_viewer_jpg_iv);
        
        fileViewerSorBtn = (RelativeLayout)findViewById(R.id.file_viewr_sor_btn);
        fileViewerJpgBtn = (RelativeLayout)findViewById(R.id.file_viewer_jpg_btn);
        
        fileViewerSorLyt = (LinearLayout)findViewById(R.id.file_viewer_sor_lyt);
        fileViewerJpgLyt = (LinearLayout)findViewById(R.id.file_viewer_jpg_lyt);
        
        mTyface = CommonUtil.loadTypefaceNanumGothic(this);
        
        // SOR file button
        fileViewerSorBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                final int id = v.getId();
                switch (id) {
                    case R.id.file_viewr_sor_btn:
                        if (action == MotionEvent.ACTION_DOWN) {
                        	Animation myAnim = AnimationUtils.loadAnimation(FileViewActivity.this, R.anim.button_bounce);
                        	fileViewerSorBtn.startAnimation(myAnim);
                        }
                        break;
                }                   
                return false;
            }
        });

        // Switching tabs sets the mode and rebuilds the list from that mode's folder; any check
        // marks go with the old adapter.
        fileViewerSorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mMode = MODE_SOR_VIEW;
				showMode();	
			}
		});
        
        // JPG file button
        fileViewerJpgBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                final int id = v.getId();
                switch (id) {
                    case R.id.file_viewer_jpg_btn:
                        if (action == MotionEvent.ACTION_DOWN) {
                        	Animation myAnim = AnimationUtils.loadAnimation(FileViewActivity.this, R.anim.button_bounce);
                        	fileViewerJpgBtn.startAnimation(myAnim);
                        }
                        break;
                }                   
                return false;
            }
        });

        fileViewerJpgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				mMode = MODE_JPG_VIEW;
				showMode();	
			}
		});
        
        fileViewerSorDelBtn = (Button)findViewById(R.id.file_viewer_sor_del_btn);
        fileViewerSorDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				// The confirm dialog opens only when at least one row is checked; with nothing
				// checked the press only plays the sound.
				if(isCheckDelete()) {
					deleteDialog = new ConfirmDialog(FileViewActivity.this, null,
							  getString(R.string.str_delete_question), getString(R.string.str_ok),
		                      getString(R.string.str_close),_Global.getInstance().mTyface,
		                      new OnClickListener() {
		                          @Override
		                          public void onClick(View v) {
		                        	  _Global.getInstance().mMp.start();

		                              deleteDialog.dismiss();
		                              deleteDialog = null;
		                              
		                              deleteFile();
		          					  Toast.makeText(FileViewActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
		                          }
		                      }, new OnClickListener() {
		                          @Override
		                          public void onClick(View v) {
		                        	  _Global.getInstance().mMp.start();
		                        	  deleteDialog.dismiss();
		                          }
		                      });

		              int width = LinearLayout.LayoutParams.MATCH_PARENT;
		              int height = LinearLayout.LayoutParams.MATCH_PARENT;
		              deleteDialog.getWindow().setLayout(width, height);
		              deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		              deleteDialog.setCanceledOnTouchOutside(false);
		              deleteDialog.show();
				}
			}
		});
        
        fileViewerSorDownBtn = (Button)findViewById(R.id.file_viewer_sor_down_btn);
        // Without a successful server login the press starts authLogin. Once onListener has set
        // isLoginSuccess, it opens SorDownloadDialog, which gets pHandler for reporting back.
        fileViewerSorDownBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();
				if (!ServerData.getInstance().isLoginSuccess)
					authLogin();
				else
					new SorDownloadDialog(FileViewActivity.this, getLayoutInflater().inflate(R.layout.sor_download_popup, null), pHandler).show();
			}
		});

        fileViewerJpgDelBtn = (Button)findViewById(R.id.file_viewer_jpg_del_btn);
        fileViewerJpgDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_Global.getInstance().mMp.start();

				if(isCheckDelete()) {
					deleteDialog = new ConfirmDialog(FileViewActivity.this, null,
							  getString(R.string.str_delete_question), getString(R.string.str_ok),
		                      getString(R.string.str_close),_Global.getInstance().mTyface,
		                      new OnClickListener() {
		                          @Override
		                          public void onClick(View v) {
		                        	  _Global.getInstance().mMp.start();

		                              deleteDialog.dismiss();
		                              deleteDialog = null;
		                              
		                              deleteFile();
		          					  Toast.makeText(FileViewActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
		                          }
		                      }, new OnClickListener() {
		                          @Override
		                          public void onClick(View v) {
		                        	  _Global.getInstance().mMp.start();
		                        	  deleteDialog.dismiss();
		                          }
		                      });

		              int width = LinearLayout.LayoutParams.MATCH_PARENT;
		              int height = LinearLayout.LayoutParams.MATCH_PARENT;
		              deleteDialog.getWindow().setLayout(width, height);
		              deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		              deleteDialog.setCanceledOnTouchOutside(false);
		              deleteDialog.show();
				}
			}
		});

            // Order matters: onChageTheme sets mTheme, which showMode reads to choose the tab
            // images, so the theme must be applied first.
            onChageTheme();
            showMode();
            registerBRReceiver(); // register broadcast receive message

    }

    /**
     * function : onResume
     */
    @Override
    public void onResume() {

		// Locale Setting 
		_Global.getInstance().changeLanguageForApp(this);

        super.onResume();
    }
    
    /**
     * function : onPause
     */
    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        
    }
    
    /**
     * function : OnDestroy
     * @brief
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerBRReceiver in onCreate; failures are logged inside
        // unregisterBRReceiver.
        unregisterBRReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Starts at -1, which no theme value matches, so the first onChageTheme call always applies a
     * theme.
     */
    private int mTheme = -1;

    // check theme
    private void onChageTheme() {
        // setTheme runs only when the stored theme changed; theme 0 uses the black drawables and
        // white text, and any other value uses the light set.
        int curTheme = _Global.getInstance().geTheme();
        if(mTheme != curTheme) {
            mTheme = curTheme;
            setTheme();
        }
    }

    /**
     * function : theme 초기화
     * @brief
     */
    private void setTheme()
    {        
        String selColor = null;
        
    	ImageView iv = (ImageView)findViewById(R.id.file_viewer_bg);
        if(mTheme == 0){
        	iv.setImageResource(R.drawable.black_background_01);
        } else {
        	iv.setImageResource(R.drawable.background_01);
        }
        
        iv = (ImageView)findViewById(R.id.file_viewer_menu_bg);
        if(mTheme == 0){
        	iv.setImageResource(R.drawable.black_main_background_03);
        } else {
        	iv.setImageResource(R.drawable.otdr_menu_background_01);
        }
        
        iv = (ImageView)findViewById(R.id.file_menu_line_iv);
        if(mTheme == 0){
        	iv.setImageResource(R.drawable.black_otdr_menu_line_01);
        } else {
        	iv.setImageResource(R.drawable.otdr_menu_line_01);
        }
        
        Button bt = (Button)findViewById(R.id.file_viewer_sor_del_btn);
        if(mTheme == 0){
            bt.setBackgroundResource(R.drawable.select_viewer_jpg_del_btn_black);
        } else {
            bt.setBackgroundResource(R.drawable.select_viewer_jpg_del_btn);
        }
        
        bt = (Button)findViewById(R.id.file_viewer_jpg_del_btn);
        if(mTheme == 0){
            bt.setBackgroundResource(R.drawable.select_viewer_jpg_del_btn_black);
        } else {
            bt.setBackgroundResource(R.drawable.select_viewer_jpg_del_btn);
        }
        
        TextView tv = (TextView)findViewById(R.id.file_viewer_empty);
        if(mTheme == 0){
        	selColor = "#ffffff";
        } else {
            selColor = "#656565";
        }
        
        tv.setTextColor(Color.parseColor(selColor));
    }
    
    /**
     * function : Wait Dialog
     * @brief
     */
    void createThreadAndWaitDialog()
    {
        // 처리중 ProgressDialog
        mWaitDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        mWaitDialog.setTitle("");
        mWaitDialog.setMessage("Loading...");
        mWaitDialog.setIndeterminate(false);
        mWaitDialog.setCancelable(true);
        mWaitDialog.setOnCancelListener(null);
        mWaitDialog.show();
    }
    
    /**
     * function : Show File UI
     * @param isShow
     */
	private void showFileUI(Boolean isShow) {
		// The list and the empty-state text are kept mutually exclusive: exactly one of them is
		// visible.
		if(isShow)
		{
			mSorListView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
		}
		else
		{
			mSorListView.setVisibility(View.GONE);
			emptyTextView.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * function : Show Sor File Mode
     */
	private void showMode()
	{	
		// Clears the shared list, then refills it for the current mode. Modes other than SOR and
		// JPG leave it empty and change no views.
		Comparator<String> comparator;
		if(mSorFileArray.size() > 0)
		{
			mSorFileArray.clear();
		}
		
		switch(mMode)
		{
		case MODE_SOR_VIEW:
	    	String strLocalPath = _Global.getInstance().getSorDir();
            File f = new File(strLocalPath);
            File[] file = f.listFiles();

            // When the folder cannot be listed, none of this branch runs, including the tab images
            // and the layout switch, so the previous layout stays visible.
            if(file != null)
            {
                for(int i = 0; i < file.length; i++) 
                {
                    // 확장자
                	if(file[i].getName().indexOf(".sor") != -1) 
                	{
                        mSorFileArray.add(file[i].getName());
                    } 
                }

                // As in pHandler's 6969 branch, this counts every folder entry; a folder holding
                // no .sor files still shows an empty list rather than the empty text.
                if(file.length > 0)
                {
                	comparator = Collections.reverseOrder();
                	Collections.sort(mSorFileArray, comparator);
                	mAdapter = new CheckListViewAdapter(FileViewActivity.this, mSorFileArray, mTyface, true, FileViewActivity.this, FileViewActivity.this);
    				mSorListView.setAdapter(mAdapter);
    				showFileUI(true);
                }
                else
                {
                	showFileUI(false);
                }
                
                // Tab images depend on theme 0 or other, and on language 0 or other; the SOR tab
                // gets the pressed look.
                if(mTheme == 0){
                	fileViewerSorBg.setImageResource(R.drawable.otdr_list_button_p);
                	fileViewerJpgBg.setImageResource(R.drawable.black_main_list_button_n);
                	if(_Global.getInstance().getLanguage() == 0) {
                		fileViewerSor.setImageResource(R.drawable.main_list_point_viewer_sor_p);
                		fileViewerJpg.setImageResource(R.drawable.black_main_list_point_viewer_jpg_n);
                	} else {
                		fileViewerSor.setImageResource(R.drawable.main_list_point_viewer_sor_eng_p);
                		fileViewerJpg.setImageResource(R.drawable.black_main_list_point_viewer_jpg_eng_n);
                	}
                } else {
                	fileViewerSorBg.setImageResource(R.drawable.otdr_list_button_p);
                	fileViewerJpgBg.setImageResource(R.drawable.otdr_list_button_n);
                	if(_Global.getInstance().getLanguage() == 0) {
                	    fileViewerSor.setImageResource(R.drawable.black_main_list_point_viewer_sor_n);
                        fileViewerJpg.setImageResource(R.drawable.main_list_point_viewer_jpg_n);
                	} else {
                	    fileViewerSor.setImageResource(R.drawable.main_list_point_viewer_sor_eng_p);
                        fileViewerJpg.setImageResource(R.drawable.main_list_point_viewer_jpg_eng_n);
                    }
                }

                fileViewerSorLyt.setVisibility(View.VISIBLE);
                fileViewerJpgLyt.setVisibility(View.GONE);
            }

			break;
		
		case MODE_JPG_VIEW:     	
	    	String path = _Global.getInstance().getSnapShotDir();
	    	File list = new File(path);
	    	// Accepts names ending in ".jpg" in any letter case, so "A.JPG" matches, but ".jpeg"
	    	// does not.
	    	FilenameFilter nameFilter = new FilenameFilter() {		    	
					@Override
					public boolean accept(File dir, String filename) {
						Boolean bOK = false;
						
						if(filename.toLowerCase().endsWith(".jpg")) {
							bOK = true;
						}
						return bOK;
					}
            };

	    	String[] imgList = list.list(nameFilter);
	    	
			// The JPG list is not sorted, so rows follow whatever order File.list returns.
			if(imgList != null && imgList.length > 0)
	    	{
	    		for (int i = 0; i < imgList.length; i++)
	    		{
	    			mSorFileArray.add(imgList[i]);
	    		}
	    		
	    		mAdapter = new CheckListViewAdapter(FileViewActivity.this, mSorFileArray, mTyface, true, FileViewActivity.this, FileViewActivity.this);
				mSorListView.setAdapter(mAdapter);
				showFileUI(true);
	    	}
	    	else
	    	{
	    		showFileUI(false);
	    	}
			
			if(mTheme == 0){
			    	fileViewerSorBg.setImageResource(R.drawable.black_main_list_button_n);
                fileViewerJpgBg.setImageResource(R.drawable.otdr_list_button_p);
                if(_Global.getInstance().getLanguage() == 0) {
                    fileViewerSor.setImageResource(R.drawable.black_main_list_point_viewer_sor_n);
                    fileViewerJpg.setImageResource(R.drawable.main_list_point_viewer_jpg_p);
                } else {
                    fileViewerSor.setImageResource(R.drawable.black_main_list_point_viewer_sor_eng_n);
                    fileViewerJpg.setImageResource(R.drawable.main_list_point_viewer_jpg_eng_p);
                }
			} else {
			    	fileViewerSorBg.setImageResource(R.drawable.otdr_list_button_n);
                fileViewerJpgBg.setImageResource(R.drawable.otdr_list_button_p);
                if(_Global.getInstance().getLanguage() == 0) {
                    fileViewerSor.setImageResource(R.drawable.main_list_point_viewer_sor_n);
                    fileViewerJpg.setImageResource(R.drawable.main_list_point_viewer_jpg_p);
                } else {
                    fileViewerSor.setImageResource(R.drawable.main_list_point_viewer_sor_eng_n);
                    fileViewerJpg.setImageResource(R.drawable.main_list_point_viewer_jpg_eng_p);
                }
			}
            
            // Swaps the per-mode button bars: JPG mode shows only the JPG layout with its delete
            // button.
            fileViewerSorLyt.setVisibility(View.GONE);
            fileViewerJpgLyt.setVisibility(View.VISIBLE);
            
			break;
		}
	}
	
	/**
	 * function : registerBRReceiver
	 * @brief
	 */
    private void registerBRReceiver()
    {
    	try
    	{
    		// Only actions added here reach tdiReceiver; actions with no matching branch in
    		// onReceive are received and ignored.
    		final IntentFilter intentFilter = new IntentFilter();
    		
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GET_FILE_LIST_COMPLTE"); // Sor File List
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_DELETE_ALL_COMPLTE");    // delete all
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GETSORFILE_COMPLTE");    // Sor File data
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_RESPONSE_GETSORFILE_RAWDATA_COMPLTE");
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_FILE_VIEW");
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_OTDR_VIEW");
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_OPM_VIEW");
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_SOURCELD_VIEW");
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_REDLD_VIEW");
    		intentFilter.addAction("com.belmevio.iom700.bluetooth.TDI_ACTION_CLOSE_ACTIVITY");
    		intentFilter.addAction("com.belmevio.iom700.TDI_ACTION_LOGIN");    // login Lock
    		
    		
            registerReceiver(tdiReceiver, intentFilter);
    	}
    	catch(Exception e)
    	{
    		// A failed registration is only logged, so the screen still opens without device
    		// broadcasts.
    		CommonUtil.LogE(TAG, TAG_CURRENT +e);
    	}
    }
	   
	/**
	 * function : Unregister Broadcast Receiver
	 * @brief
	 */
    private void unregisterBRReceiver()
    {
    	try
    	{
            // If registration failed earlier, unregisterReceiver throws IllegalArgumentException,
            // which this catch logs.
            unregisterReceiver(tdiReceiver);
    	}
    	catch(Exception e)
    	{
    		CommonUtil.LogE(TAG, TAG_CURRENT +e);
    	}
    }

    /**
     * function : onCheck
     */
	@Override
	public void onCheck(int position) {
		// Scans rows in order and returns at the first checked one; apart from the log line
		// nothing else happens here.
		Log.d(TAG, "onCheck postion = " + position);

		if(mSorFileArray.size() > 0)
		{
			for(int i=0; i<mSorFileArray.size(); ++i)
			{
				if(mAdapter.isChecked(i))
				{
			        return;
				}
			}
		}
	}
	
	/**
	 * Returns true if any row is checked. With an empty list it returns false without asking the
	 * adapter, which keeps the delete dialogs closed.
	 */
	private boolean isCheckDelete() {
		if(mSorFileArray.size() > 0)
		{
			for(int i=0; i<mSorFileArray.size(); ++i)
			{			
				if(mAdapter.isChecked(i))
				{				
			        return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Deletes the checked files of the current mode from disk and from the list. Walking from the
	 * end means removing index i does not shift the rows still to be visited: for [a,b,c] with a
	 * and c checked, i=2 removes c, then i=0 removes a, leaving [b].
	 */
	private void deleteFile() {
		if(isCheckDelete()) {
			for(int i=mSorFileArray.size()-1; i>=0; --i)
			{			
				if(mAdapter.isChecked(i))
				{
		        	String strLocalPath = "";
		        	String strFileName = mSorFileArray.get(i);
		        	
		            if(mMode == MODE_JPG_VIEW) {
		            	strLocalPath = _Global.getInstance().getSnapShotDir();
		            }
		            else if(mMode == MODE_SOR_VIEW) {
		            	strLocalPath = _Global.getInstance().getSorDir();
			        } 
		            
		        	// The folder string and name are joined directly, so the folder path must
		        	// already end with a separator. The result of delete() is not checked, so the
		        	// row is removed even if the file stays.
		        	File deleteFile = new File(strLocalPath + strFileName);
		        	deleteFile.delete();
		        	
		        	mSorFileArray.remove(i);
		        	// removeCheckButton drops the check state at the same index, keeping the
		        	// adapter's check flags aligned with mSorFileArray.
		        	mAdapter.removeCheckButton(i);
		        	mAdapter.notifyDataSetChanged();
				}
			}
			
			// When the last row is deleted, the empty text replaces the list.
			if(mSorFileArray.size() == 0)
			{
				showFileUI(false);
			}
		}
	}
    
	/**
	 * Uses the launch intent to see if the authentication app is installed. If it is missing, this
	 * offers a download page, which also closes the task, or manual login. If it is installed, it
	 * asks for confirmation and starts an attempt after 50 ms.
	 */
	private void authLogin()
	{
		Intent startLink = getPackageManager().getLaunchIntentForPackage("com.cyrivan.smartwork.neosoauth");

    	/**
    	 * 통합인증 앱이 설치 되어 있는지 확인 후 미 설치면 다운로드 로직.
    	 */
		if(startLink == null) {
			if(authDialog != null) {
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(FileViewActivity.this, "로그인", getString(R.string.str_install_app),
					getString(R.string.str_ok),	getString(R.string.str_close), _Global.getInstance().mTyface,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-download.example/Home/downLoad"));
							startActivity(intent);
							// finishAffinity closes this task's activities once the browser has
							// been asked to open the download page.
							FileViewActivity.this.finishAffinity();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							loginDialog();
						}
					});

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            authDialog.getWindow().setLayout(width, height);
            authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            authDialog.setCanceledOnTouchOutside(false);
            authDialog.show();
		} else {
			if(authDialog != null) {
				authDialog.dismiss();
				authDialog = null;
			}

			authDialog = new ConfirmDialog(FileViewActivity.this, "로그인", "통합 인증 앱 으로\n로그인 하시겠습니까?",getString(R.string.str_ok),
                    getString(R.string.str_close), _Global.getInstance().mTyface,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							mAuthWatingDelayTimer.postDelayed(mAuthWatingDelayData, 50);
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							_Global.getInstance().mMp.start();
							authDialog.dismiss();
							authDialog = null;

							loginDialog();
						}
					});

            int width = LinearLayout.LayoutParams.MATCH_PARENT;
            int height = LinearLayout.LayoutParams.MATCH_PARENT;
            authDialog.getWindow().setLayout(width, height);
            authDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            authDialog.setCanceledOnTouchOutside(false);
            authDialog.show();
		}
	}

	/**
	 * Builds the popup only on first use; later attempts reuse the same view and text. The percent
	 * layout is hidden so only the message shows.
	 */
	private void initAuthWaitWindow() {
		if(mAuthWaitWindow == null) {
			mAuthWaitWindowView = getLayoutInflater()
                    .inflate(R.layout.loading_progress_popup_new, null);

			mAuthWaitWindowTextView = (TextView)mAuthWaitWindowView.findViewById(R.id.percent_center_tv);
			mAuthWaitWindowTextView.setTypeface(_Global.getInstance().mTyface);
			mAuthWaitWindowTextView.setText("통합 인증\n시도 중...");
			mAuthWaitWindowTextView.setVisibility(View.VISIBLE);

			LinearLayout loadingProgressLyt  = (LinearLayout)mAuthWaitWindowView.findViewById(R.id.percent_lyt);
			loadingProgressLyt.setVisibility(View.GONE);

			mAuthWaitWindow = new PopupWindow(mAuthWaitWindowView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);

            mAuthWaitWindow.setTouchable(true);
            mAuthWaitWindow.setBackgroundDrawable(new ColorDrawable(R.color.trans20color));
            mAuthWaitWindow.setOutsideTouchable(true);
            // Consuming ACTION_OUTSIDE stops outside taps from dismissing the popup, even though
            // outside touches are enabled, so only the reply or timeout closes it.
            mAuthWaitWindow.setTouchInterceptor(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                    {
                        return true;
                    }
                    return false;
                }
            });
		}
	}

	/**
	 * Replaces any open LoginDialog with a fresh one that gets pHandler, so only one login dialog
	 * is open at a time.
	 */
	private void loginDialog() {
		if(mLoginDialog != null) {
			mLoginDialog.dismiss();
			mLoginDialog = null;
		}

		mLoginDialog = new LoginDialog(FileViewActivity.this, getLayoutInflater().inflate(R.layout.login_dialog, null),
                pHandler);
		mLoginDialog.show();
	}

    /**
     * Handles only R_LOGIN_AUTH replies. Result 0 sets isLoginSuccess, so the next download press
     * opens SorDownloadDialog directly; any other result clears the stored user id and name.
     */
    @Override
    public void onListener(ServerRequest request, JSONObject response, int result) {
        Log.w(TAG, "onListener request:" + request.getRequestType());
        if( request.getRequestType() == ServerHeader.eRequestType.R_LOGIN_AUTH) {
            if (result == 0) {
                Log.w(TAG, "onListener ServerData.getInstance().userName: " + ServerData.getInstance().userName);
                ServerData.getInstance().isLoginSuccess = true;
                pHandler.sendEmptyMessage(7979);
                DialogUtil.Toast(FileViewActivity.this, "Login Success");
            } else {
                // Login 실패 처리
                ServerManager.getInstance().setUserID("");
                ServerData.getInstance().userName = "";
                DialogUtil.Toast(FileViewActivity.this, "Login Failed result = " + result);
            }
        }
    }
    
	/**
	 * Position indexes mSorFileArray. SOR rows open MeasurementActivity with req_mode 1 and the
	 * joined path, request code 777; JPG rows ask the system to show the file as image/jpeg.
	 */
	@Override
	public void onListBtnClick(int position) {
		_Global.getInstance().mMp.start();

		switch(mMode)
		{
		case MODE_SOR_VIEW:
            {
				String strLocalPath = _Global.getInstance().getSorDir();
				String strFileName = mSorFileArray.get(position);

                Intent intent = new Intent(FileViewActivity.this, MeasurementActivity.class).putExtra("req_mode",1)
                        .putExtra("req_title", strFileName)
                        .putExtra("req_filepath", strLocalPath +  strFileName)
                        .putExtra("req_filename",strFileName);
                // onActivityResult only calls the superclass, so the result for request code 777
                // is not acted on here.
                FileViewActivity.this.startActivityForResult(intent, 777);
            }
			break;

		case MODE_JPG_VIEW:
            {
				String path = _Global.getInstance().getSnapShotDir();
				// Joined without a separator like deleteFile's path, so the snapshot folder string
				// must end with one.
				path = path + mSorFileArray.get(position);

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(path)),	"image/jpeg");
				startActivity(intent);
				
				break;
            }
        }
	}

}
