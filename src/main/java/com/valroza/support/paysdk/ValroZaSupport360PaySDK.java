/*
 * Bridges a game's numbered platform requests to the Matrix login and payment screens, and to
 * reporting through Play800Data. create initializes both, then handlePlatformRequest dispatches
 * most showIDs to a method that builds a ContainerActivity intent with a function_code and
 * launches it through Matrix with a callback. The callbacks parse the JSON result and answer
 * through handlePlatformResponse with codes such as 11 (login with token), 21 (account switch), 41
 * and 42 (pay success and failure) and 349 (real-name query). Instance fields carry state from
 * request to callback: the access token from login, the current order number and gold amounts, and
 * the login-screen guard. Delayed actions run as TimerTasks that cancel their own Timer after the
 * first run.
 */
package com.valroza.support.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.valroza.thirdparty.join.ThirdpartyHandler;
import com.valroza.thirdparty.join.ThirdpartyHelper;
import com.valroza.thirdparty.join.ThirdpartyResponse;
import com.valroza.thirdparty.join.ThirdpartySupporter;
import com.play800.CommonData.InitDataInfo;
import com.play800.CommonData.LoginInfo;
import com.play800.CommonData.PayInfo;
import com.play800.CommonData.Play800Data;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValroZaSupport360PaySDK extends ThirdpartySupporter{
	//初始化Intent辅助参数
	String orderNo = null; //订单号
	String platformRechargeInfo = null; //订单信息
	String gameName = null; //游戏名称
	public String uid = null;
	/**
	 * Set true only at the end of initPlatformSDK; request 220 replies 130 only after that.
	 */
	public boolean isInitSDK = false;
	boolean isLoginScreenOpen = false; //防止多次弹出登录界面
	private boolean mShouldGameKillProcessExit = false;
	public boolean isLoginPlatformAccount = false; //是否默认登录用户
	/**
	 *  token是否有效
	 */
	protected static boolean isAccessTokenValid = true;
	protected static final String RESPONSE_TYPE_CODE = "code";
	int currentMessageCode = -1;
	/**
	 * Serves both as the incoming showID for the query and as the response code for every query
	 * result.
	 */
	final int ANTI_ADDICTION_QUERY = 349;//实名查询
	/**
	 * freeGold and incomeGold are read from fields 10 and 9 of the recharge string and passed to
	 * PayHandle when a payment succeeds.
	 */
	String freeGold;
	String incomeGold;
	
	/**
	 * Holds the create params, stored after initPlatformSDK has already used them.
	 */
	public String[] initData;
	
	
	/**
	 * DataSite, DataKey and aid are passed to Play800Data through InitDataInfo in initPlatformSDK.
	 */
	public String DataSite = "YOUR_DATA_SITE";
	public String DataKey = "YOUR_DATA_KEY";
	public String aid = "YOUR_AID";
	/**
	 * Set by the login and switch callbacks; it is null before the first login, or when the result
	 * has no data.access_token, and is sent as access_token in the pay intent.
	 */
	String accessToken = null;
	
	/**
	 * Dispatches on showID; commandID is only forwarded to the superclass in the default case.
	 */
	@Override
	public void handlePlatformRequest(int commandID, int showID, String commandParams) {

		switch (showID) {
		// 130 is the code this class sends itself in reply to 220, so receiving it does nothing.
		case 130:
			break;
		case 10:// 延时调起登录界面
			Timer timer = new Timer();
			// The period is only nominal: LoginTask cancels its own timer after the first run,
			// so the login screen opens once, about one second later.
			timer.schedule(new LoginTask(timer), 1000,2000000);
			break;
		// Reopens the account switch screen through LogoutTask after a 900 ms delay.
		case 14:// 踢号后重新登录
			platformAccountAgainLogin();
			break;
		case 20:// 切换账号
		// Switching account and logging out take the same path, so both open the switch screen and
		// both end in mAccountSwitchCallback.
		case 30: // 注销
			platformAccountLogout();
			break;
		case 40: // 充值
			platformRecharge(commandParams);
			break;
		case 170:// 账号管理
			platformAccountManager();
			break;
		case 220:// SDK已初始化时回复130
			// Before initialization, request 220 gets no reply at all.
			if(isInitSDK == true){
				handlePlatformResponse(130, "", 0);
			}
			break;
		case 326:// 退出游戏
			platformApplicationExit();
			break;

		case 3000: // 上报play800登录信息
			play800LoginSDK(commandParams);
			break;
		case ANTI_ADDICTION_QUERY:// 实名查询
			platformAntiAddictionQuery(commandParams);
			break;
		case 60:// 实名注册
			platformRegister(commandParams);
			break;
		default:
			super.handlePlatformRequest(commandID, showID, commandParams);
			break;
		}

	}

	@Override
	public void create(Context context,
			ThirdpartyResponse sThirdpartyResponse, ThirdpartyHandler sHandler,
			ThirdpartyHelper sHelper, String[] params) {
		// super.create must come first: initPlatformSDK calls getContext for ActivateSDK.
		super.create(context, sThirdpartyResponse, sHandler, sHelper, params);
		initPlatformSDK(context, params);
		this.initData =params;
	}

	/** 调用帐号登录界面 */
	private void platformAccountLogin() {

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The flag stops a second login screen from opening while one is open. It is cleared
				// when the login screen answers, and after a successful account switch.
				if (isLoginScreenOpen == false) {
					isLoginScreenOpen = true;
					Intent intent = getLoginIntent(false);
					// mLoginCallback clears isLoginScreenOpen whatever the result, so the next
					// login request can open the screen again.
					Matrix.execute(getContext(), intent, mLoginCallback);
				}
			}
		});

	}

	/** 向play800上报登录信息 */
	private void play800LoginSDK(String commandParams) {
		// Expects at least seven pipe-separated fields: 0 role id, 1 role name, 2 level, 3 sid, 5
		// gold, 6 uid; field 4 is not read. For example "r1|Hero|30|s2|x|500|u9" reports uid u9,
		// sid s2, level 30 and gold 500. Fewer fields throw ArrayIndexOutOfBoundsException, and
		// split drops trailing empty fields, so blank trailing values also shorten the array.
		String[] userData = commandParams.split("\\|");
		LoginInfo login = new LoginInfo();
		login.setUid(userData[6]);
		login.setSid(userData[3]);
		login.setUsername("");
		login.setRoleid(userData[0]);
		login.setRolename(userData[1]);
		login.setGold(userData[5]);
		login.setLevel(userData[2]);
		login.setOnlinetime("");
		Play800Data.getInstance().LoginSDK(login);

	}

	/** 账号管理（空实现） */
	private void platformAccountManager() {	}

	/** 支付页面调用接口 */
	protected Intent getPayIntent(boolean isLandScape, boolean isTransButtom) {
		// platformRecharge must set platformRechargeInfo first. The string needs at least eleven
		// fields: 0 order id, 1 game user id, 2 user name, 4 amount in whole yuan, 5 product name,
		// 6 product id, 7 qihoo_user_id, 8 notify uri, 9 income gold, 10 free gold; field 3 is not
		// read.
		String[] arrData = platformRechargeInfo.split("\\|");

		String guid = arrData[0];
		// orderNo, incomeGold and freeGold are kept on the instance for mPayCallback. A second
		// recharge before the first callback arrives overwrites them, and the callback then
		// reports the newer order.
		orderNo = guid;//订单号
		
		incomeGold = arrData[9];
		freeGold = arrData[10];

		// Integer.valueOf throws NumberFormatException on a non-integer amount. The value is sent
		// in fen, so "6" becomes "600".
		int amountInt = Integer.valueOf(arrData[4]);
		Bundle bundle = new Bundle();

		/** 是否横屏显示界面 */
		bundle.putBoolean("screen_orientation",
				isLandScape);

		/**
		 * accestoken，通过登录接口获取
		 */
		bundle.putString("access_token", accessToken);// 通过登录接口获取

		bundle.putString("qihoo_user_id", arrData[7]);

		/**
		 * 充值金额，单位为分。 例如充值100元，则此处为10000。
		 */
		bundle.putString("amount", (amountInt * 100) + "");// 单位为分

		/** 游戏币与人民币的兑换比例。比如10，代表10个游戏币相当于1人民币。 */
		bundle.putString("rate", 10 + "");// 比例

		bundle.putString("product_name", arrData[5]);
		bundle.putString("product_id", arrData[6]);

		bundle.putString("app_name",
				"漫画小英雄");

		// 支付回调地址
		bundle.putString("notify_uri", arrData[8]);

		/** 游戏用户名 */
		bundle.putString("app_user_name", arrData[2]);// 用户名

		/**
		 * 游戏用户id
		 */
		bundle.putString("app_user_id", arrData[1]);

		/**
		 * 游戏订单号
		 */
		bundle.putString("app_order_id", guid);

		/**
		 * 附加参数，填写游戏方订单号
		 */
		bundle.putString("app_ext_1", guid);

		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);

		// The order is reported to Play800Data when the intent is built, before any pay result.
		// income_money keeps the raw yuan value from field 4, not the fen amount.
		PayInfo pay = new PayInfo();
		pay.setOrder_id(guid);
		pay.setFree_gold(freeGold);
		pay.setIncome_channel("");
		pay.setIncome_currency("CNY");
		pay.setIncome_gold(incomeGold);
		pay.setIncome_money(arrData[4]);
		pay.setIncome_pid("");
		Play800Data.getInstance().PaySDK(pay);
		
		return intent;
	}

	/** 调用支付界面SDKActivity,支付操作 */
	private void platformRecharge(String commandParams) {
		
		platformRechargeInfo = commandParams;
		// isAccessTokenValid is static, so it is shared by all instances. While it is false, a
		// recharge request does nothing and sends no response. A pay result of -2, or a new
		// access token from login or switch, sets it back to true.
		if (isAccessTokenValid) {
			Intent intent = getPayIntent(false, true);
			// function_code is added here, not in getPayIntent, so the same bundle builder serves
			// only this call.
			intent.putExtra("function_code", 1025);
			Matrix.invokeActivity(getContext(), intent, mPayCallback);
		}

	}
	/** 调用切换帐号界面SDKActivity,切换帐号 */
	private Intent getSwitchAccountIntent(boolean screenOrientationLandscape) {
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtra("screen_orientation", screenOrientationLandscape);
		intent.putExtra("function_code", 258);
		return intent;
	}
	/** 注销帐号功能 */
	private void platformAccountLogout() {
		// The switch screen's result always produces response 21, and also 11 when a new login is
		// made.
		Intent intent = getSwitchAccountIntent(false);
		Matrix.invokeActivity(getContext(), intent, mAccountSwitchCallback);
	}

	// 调用退出界面
	private void platformApplicationExit() {
		Intent intent = getQuitIntent(false);
		Matrix.invokeActivity(getContext(), intent, mQuitCallback);
	
	}

	/** 调用实名查询界面SDKActivity,实名查询 */
	private void platformAntiAddictionQuery(String commandParams) {
		// Expects "userId|accessToken"; a string without a pipe throws
		// ArrayIndexOutOfBoundsException before the screen opens.
		String[] arrData = commandParams.split("\\|");
		Intent intent = getAntiAddictionIntent(arrData[0], arrData[1]);
		Matrix.execute(getContext(), intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
				// An empty result, or a non-zero error_code, answers 349 "查询出现异常", as a result that
				// is not JSON does.
				try {
					if (!TextUtils.isEmpty(data)) {
						JSONObject jo = new JSONObject(data);
						int errorCode = jo.getInt("error_code");
						if (errorCode == 0) {
							JSONObject content = jo.getJSONObject("content");
							JSONArray jsonArray = content.getJSONArray("ret");
							// Only the first entry of ret is read. A status other than 0, 1 or 2
							// sends no response.
							JSONObject retJo = jsonArray.getJSONObject(0);
							int status = retJo.getInt("status");// 返回信息
							if (status == 0) {// 无此用户数据
								Toast.makeText(getContext(), "查询结果:无此用户数据", Toast.LENGTH_LONG)
										.show();
								handlePlatformResponse(
										ANTI_ADDICTION_QUERY,
										"查询结果:无此用户数据" + "|"
												+ status, 0);

								// With no record, the real-name dialog opens for the same user id
								// right after the 349 reply.
								platformRegister(arrData[0]);// 无数据时调用实名制
							} else if (status == 1) {
								Toast.makeText(getContext(), "查询结果:未成年",
										Toast.LENGTH_LONG).show();
								handlePlatformResponse(
										ANTI_ADDICTION_QUERY,
										"查询结果:未成年" + "|"
												+ status, 0);

							} else if (status == 2) {
								Toast.makeText(getContext(), "查询结果:已成年",
										Toast.LENGTH_LONG).show();
								handlePlatformResponse(
										ANTI_ADDICTION_QUERY,
										"查询结果:已成年" + "|"
												+ status, 0);

							}
						} else {
							handlePlatformResponse(ANTI_ADDICTION_QUERY, "查询出现异常", 0);
						}
					} else {
						handlePlatformResponse(ANTI_ADDICTION_QUERY, "查询出现异常", 0);
					}

				} catch (JSONException e) {
					Toast.makeText(getContext(), "查询出现异常", Toast.LENGTH_LONG).show();
					handlePlatformResponse(ANTI_ADDICTION_QUERY,
							"查询出现异常", 0);
					e.printStackTrace();
				}
			}
		});
	}

	/** 调用实名制对话框界面,实名制接口 */
	private void platformRegister(String commandParams) {
		// The whole commandParams string is used as the user id: raw from request 60, or the first
		// field from the query.
		Intent intent = getRealNameRegisterIntent(false, true, commandParams);
		Matrix.invokeActivity(getContext(), intent, mRealNameRegisterCallback);
	}

	/** 被顶号后延时调起切换帐号界面 */
	private void platformAccountAgainLogin() {
		Timer timer = new Timer();
		// Runs platformAccountLogout once, 900 ms later; the long period never fires because
		// LogoutTask cancels its timer.
		timer.schedule(new LogoutTask(timer), 900, 2000000);
	}

	/** 实例化后的初始化操作 */
	public void initPlatformSDK(Context context, String[] params) {

		// The context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) context;
		Matrix.init(activity);

		InitDataInfo initinfo = new InitDataInfo();
		initinfo.setAid(aid);
		initinfo.setDataKey(DataKey);
		initinfo.setDataSite(DataSite);
		Play800Data.getInstance().ActivateSDK(getContext(), initinfo);
		isInitSDK = true;

	}

	@Override
	public void resume() {
		super.resume();

	}

	@Override
	public void pause() {
		super.pause();

	}

	@Override
	public void destroy() {
		super.destroy();
		// Matrix is shut down after the superclass has finished its own destroy.
		Matrix.destroy(getContext());
	}

	/** 登录SDKActivity得到回调消息的参数封装容器 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			// Cleared before the cancel check, so closing the login screen still lets it open
			// again.
			isLoginScreenOpen = false;
			if(!isCancelLogin(data)){
			// The reply text is the token plus "!1.45", e.g. "abc!1.45". If parsing fails the
			// token is null and the text becomes "null!1.45".
			accessToken = parseAccessTokenFromLoginResult(data);
			isAccessTokenValid = true;
			handlePlatformResponse(11, accessToken + "!" + "1.45", 0);
			}
		}

	};
  /** 支付SDKActivity得到回调消息的参数封装容器 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			if (!TextUtils.isEmpty(data)) {

				try {
					JSONObject jsonRes = new JSONObject(data);

					// optInt and optString don't throw on missing keys; a missing error_code reads
					// as 0. Only a string that isn't JSON reaches the catch, and then no response
					// is sent.
					int errorCode = jsonRes.optInt("error_code");
					String errorMsg = jsonRes.optString("error_msg");
					switch (errorCode) {
					case -1:// 支付失败
						// Failure replies carry "message|orderNo", the message first and the
						// stored order number second.
						handlePlatformResponse(42, errorMsg + "|"
								+ orderNo, 0);
						
						break;
					case 0: // 支付成功
						handlePlatformResponse(41, orderNo, 0);
						// Reports the stored order with the gold amounts captured when its intent
						// was built.
						Play800Data.getInstance().PayHandle(orderNo,incomeGold,freeGold,"");

						break;
					case 1: // 支付失败， 取消
						errorMsg += "|" + orderNo;
						handlePlatformResponse(42, errorMsg, 0);
				
						break;
					case 4010201://access_token 失效
						// From here on recharge requests are ignored until a new access token is
						// taken, or a later pay result of -2 clears this flag.
						isAccessTokenValid = false;
						errorMsg += "|" + orderNo;
						handlePlatformResponse(42, errorMsg, 0);
						break;
					case -2: //支付状态未知
						isAccessTokenValid = true;
						errorMsg += "|" + orderNo;
						handlePlatformResponse(42, errorMsg, 0);
						break;
					// Any other error code sends no response to the game.
					default:
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
	};
	/** 切换帐号SDKActivity得到回调消息的参数封装容器 */
	private IDispatcherCallback mAccountSwitchCallback = new IDispatcherCallback(){
		@Override
		public void onFinished(String data) {
				// 21 is sent for every result, even a cancelled switch, and always before the new
				// login's 11.
				handlePlatformResponse(21, "", 0);
				if(!isCancelLogin(data)){
					accessToken = parseAccessTokenFromLoginResult(data);
					isAccessTokenValid = true;
					handlePlatformResponse(11, accessToken + "!" + "1.45", 0);
					// Unlike mLoginCallback, the guard is cleared here only when a new login
					// succeeds.
					isLoginScreenOpen = false;
				}
			
		}
		
	};


	/** 退出SDKActivity得到回调消息的参数封装容器 */
	private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
		@Override
		public void onFinished(String data) {
			try {
				JSONObject jo = new JSONObject(data);
				// A missing "which" reads as -1 and so takes the default branch, which ends the
				// process; only 0 keeps the game running.
				int which = jo.optInt("which", -1);
				switch (which) {
				case 0: // 用户关闭退出窗口
					break;
				default:
					mShouldGameKillProcessExit = true;
					Timer timer = new Timer();
					// KillProcessTask kills the process one second later, on the timer's thread.
					timer.schedule(new KillProcessTask(timer), 1000,2000000);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/** 从登录结果中解析access_token */
	private String parseAccessTokenFromLoginResult(String obj) {
		// Any parse failure, such as a missing data object or key, leaves null as the result.
		String accessToken = null;
		try {
			JSONObject jo = new JSONObject(obj);
			JSONObject data = jo.getJSONObject("data");
			accessToken = data.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	/** 实名制对话框SDKActivity得到回调消息的参数封装容器 */
	private IDispatcherCallback mRealNameRegisterCallback = new IDispatcherCallback() {

		@Override
		public void onFinished(String data) {
			
		}
	};

	  public void onGotTokenInfo(final TokenInfo tokeninfo) {
	  }



	/** 调用设置界面SDKActivity,设置登陆界面 */
	private Intent getSettingIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", false);
		bundle.putInt("function_code", 2053);
		// Create the Intent
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/** 调用登录活动界面SDKActivity,用户登录 */
	private Intent getLoginIntent(boolean isLandScape) {
		// Only orientation and function_code are set; the login screen needs no token or user
		// fields.
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 257);
		return intent;
	}

	/** 检测是否取消登录 */
	private boolean isCancelLogin(String obj) {
		// Counts a result as cancelled when errno is -1 or missing. A string that isn't JSON
		// returns false, so the callers treat it as a login and parse a null token.
		try {
			JSONObject jo = new JSONObject(obj);
			/** 登录界面关闭，用户未登录成功 */
			int errno = jo.optInt("errno", -1);
			if (-1 == errno) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	/** 调用退出游戏界面SDKActivity,退出游戏 */
	private Intent getQuitIntent(boolean isLandScape) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putInt("function_code", 2050);

		// Create the Intent
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Note the parameter order: the user id comes first, matching arrData[0] and arrData[1] in
	 * platformAntiAddictionQuery.
	 */
	private Intent getAntiAddictionIntent(String qihooUserId, String accessToken) {

		Bundle bundle = new Bundle();
		bundle.putString("access_token", accessToken);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 2052);

		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);

		return intent;
	}
	/** 调用实名制对话框界面SDKActivity,实名制对话框界面 */
	private Intent getRealNameRegisterIntent(boolean isLandScape,boolean isTransButtom, String qihooUserId) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				isLandScape);
		bundle.putString("qihoo_user_id", qihooUserId);
		bundle.putInt("function_code", 260);

		// Create the Intent
		Intent intent = new Intent(getContext(), ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/** 游戏杀进程所需 */
	public class KillProcessTask extends TimerTask {
		Timer timer;

		public KillProcessTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			// Ends the app's own process from the timer thread.
			android.os.Process.killProcess(android.os.Process.myPid());
			timer.cancel();
		}
	}

	/** 游戏登录所需 */
	public class CheckLoginTask extends TimerTask {
		Timer timer;

		public CheckLoginTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			// Opens the login screen only while isLoginPlatformAccount is false, then stops its
			// timer.
			if (isLoginPlatformAccount == false) {
				platformAccountLogin();
			}
			timer.cancel();
		}
	}
	public class LogoutTask extends TimerTask {
		Timer timer;

		public LogoutTask(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			// Runs on the timer thread; platformAccountLogout calls Matrix.invokeActivity directly
			// from that thread, without posting to the UI thread.
			platformAccountLogout();
			timer.cancel();
		}
	}

	/**
	 * 定时操作登陆操作
	 */
	public class LoginTask extends TimerTask {
		Timer timer;

		public LoginTask(Timer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			// platformAccountLogin posts its work to the UI thread, so calling it from the timer
			// thread is how the screen reaches that thread.
			platformAccountLogin(); // 调用自身的登录函数
			timer.cancel();
		}

	}
	

}
