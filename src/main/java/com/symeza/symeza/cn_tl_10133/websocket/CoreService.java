/*
 * Keeps one Socket.IO connection to the server for the logged-in user, logs in over it, and turns
 * events the server pushes into sounds, vibration, status-bar notifications, app-wide broadcasts
 * and, for new dispatch offers, a started activity. Connection state lives in static fields
 * (socketStatic, isLogining, isLogined), so other code can read it and send through
 * sendMessageStatic. Control runs from onCreate or a reconnect broadcast into connectSocket; the
 * library then calls onConnect, which emits "login"; the "loginCallBack" event decides between
 * success, retry and logout, and serverPushMessageToMe routes every other event. onError and
 * onDisconnect reset the shared flags and release the wake lock taken while connecting. One
 * Notification object is reused for every notice, and each event kind has a fixed id, so a new
 * notice replaces the older one of the same kind.
 */
package com.symeza.symeza.cn_tl_10133.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_tl_10133.SymeZa;
import com.symeza.symeza.cn_tl_10133.SymeZaUtil;
import com.symeza.symeza.cn_tl_10133.R;
import com.symeza.symeza.cn_tl_10133.StringUtil;
import com.symeza.symeza.cn_tl_10133.base.EmptyService;
import com.symeza.symeza.cn_tl_10133.main.Content;
import com.symeza.symeza.cn_tl_10133.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_tl_10133.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_tl_10133.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_tl_10133.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_tl_10133.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_tl_10133.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_tl_10133.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IOCallback so that the socket library reports connect, disconnect, errors and named
 * events to this instance. The MediaPlayer listener methods do nothing.
 */
public class CoreService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, IOCallback {
	
	/**
	 * Minimum time in milliseconds between two sounds from playSound. 30000 ms is 30 s, and every
	 * event type shares it because last_sound_play_time is a single field.
	 */
	private static final long SOUND_PLAY_GAP = 30000;
	
	/**
	 * Gap between "refresh people nearby" broadcasts. The taxi, driver and rider events all share
	 * it through last_get_arround_person_time.
	 */
	private static final long GET_ARROUND_PERSON_GAP = 30000;
	
	/**
	 * Gap between reservation broadcasts. NEW_RESERVE, RESERVE_TASK_CREATED and
	 * RESERVE_TASK_CANCELED all share it through last_get_order_taxi_time.
	 */
	private static final long GET_ORDER_TAXI_TIME = 30000;
	
	/**
	 * Used only by updateLastTimeNotify. Event notices use their own ids from 100 to 110, so this
	 * notice is never replaced by them.
	 */
	private static final int ID_NOTIFICATION = 1;
	
	/**
	 * Compared with the value progressStatus returns, which it reads from a CONTENT_STATUS field
	 * of the screen that handles the event, to choose what tapping the notification opens.
	 */
	public static final int STATUS_BACKGROUND = 1;
	public static final int STATUS_FRONT = 2;
	public static final int STATUS_ON_PROGRESS = 0;
	
	/**
	 * Shared by every instance and by static callers. Null means there is no usable connection.
	 * connectSocket sets it, and onError and onDisconnect clear it.
	 */
	public static SocketIO socketStatic = null;
	
	/**
	 * True from the start of connectSocket until a login reply or a failure arrives. While it is
	 * set, connectSocket does nothing, so a second reconnect request cannot open a second socket.
	 */
	public static boolean isLogining = false;
	
	/**
	 * Becomes true only when loginCallBack reports "global.success". startService reconnects
	 * whenever it is false.
	 */
	public static boolean isLogined = false;
	
	private static final String TAG = CoreService.class.getSimpleName();
	
	/**
	 * Returned by onBind, so a bound client can reach this instance through getService.
	 */
	private final IBinder mBinder = new CoreServiceBinder();
	
	/**
	 * Both are created in onCreate. Every method that posts a notice relies on onCreate having run
	 * first.
	 */
	public NotificationManager notificationManager;
	public Notification notification;
	
	private ReconnectSocketListener mReconnectListener;
	
	/**
	 * Month-day and time-of-day with no year. This is the text shown under each notification
	 * title.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd HH:mm:ss");
	
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy, so other code can tell whether
	 * the service is running.
	 */
	public static boolean CoreServiceIsAlive = false;
	
	/**
	 * Wait in milliseconds (30 s) before login is sent again after the reply "0" or
	 * "global.socket.exception".
	 */
	private static final int RECONNECT_TIMEOUT = 30000;
	
	/**
	 * ReconnectSocketListener turns this broadcast into connectSocket. The receiver is registered
	 * with the socketevent permission, so only broadcasters holding that permission reach it.
	 */
	public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_tl_10133.reconnectsocket";
	
	/**
	 * Partial wake lock taken in connectSocket and released in onError, onDisconnect, the next
	 * connectSocket or onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * The three timestamps start at 0, so the first event of each kind always passes its gap
	 * check.
	 */
	private static long last_sound_play_time = 0;
	
	private static long last_get_arround_person_time = 0;
	
	private static long last_get_order_taxi_time = 0;
	
	/**
	 * Connects only when there is no socket or login has not completed. onCreate calls this once.
	 */
	public void startService() {
		if(SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService startService");
		}
		if(socketStatic == null || !isLogined) {
			connectSocket();
		}
	}
	
	/**
	 * Needs a user with a non-empty key; otherwise it only logs. The method returns before the
	 * connection is made: the library later calls onConnect or onError.
	 */
	public void connectSocket() {
		if(SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if(SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
		} else {
			if(SymeZaUtil.isDebug) {
				Log.i(TAG, "connectSocket");
			}
			if(!isLogining) {
				// Disconnects the old socket before anything new is set up: its onDisconnect
				// clears the shared state, and callbacks from the old connection stop with it.
				if(socketStatic != null) {
					socketStatic.disconnect();
					socketStatic = null;
				}
				if(mWakeLock != null) {
					mWakeLock.release();
					mWakeLock = null;
				}
				// A partial wake lock keeps the CPU running while the connection and login
				// handshake take place, even with the screen off.
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mWakeLock.acquire();
				// Set before the socket is created, so a second call that arrives during setup is
				// ignored.
				isLogining = true;
				try {
					socketStatic = new SocketIO(SymeZaUtil.socketUrl);
				} catch(Exception e) {
					isLogining = false;
					Log.e(TAG, "create socket error : " + e.getMessage());
				}
				if(socketStatic != null) {
					try {
						// This object is passed as the callback, so the library's later calls
						// arrive in onConnect, on, onError and onDisconnect.
						socketStatic.connect(this);
					} catch(Exception e) {
						isLogining = false;
						Log.e(TAG, "socket connect error : " + e.getMessage() + ", socket : " + socketStatic);
					}
				}
			}
		}
	}
	
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		if(SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + json.toString());
		}
	}
	
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		if(SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + data);
		}
	}
	
	@Override
	public void onError(SocketIOException socketIOException) {
		// Resets all three shared fields and releases the wake lock, so the next connectSocket
		// starts from scratch. Nothing here reconnects: that needs startService or the reconnect
		// broadcast.
		Log.e(TAG, "socket connect error : " + socketIOException.getMessage() + ", socket : " + socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;
		if(mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	public void onDisconnect() {
		if(SymeZaUtil.isDebug) {
			Log.e(TAG, "Socket disconnect!!!");
		}
		isLogining = false;
		isLogined = false;
		socketStatic = null;
		if(mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	@Override
	public void onConnect() {
		isLogining = true;
		sendLoginPackage();
	}
	
	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		if(args != null && args.length > 0) {
			if(SymeZaUtil.isDebug) {
				Log.e(TAG, "on:" + args[0].toString());
			}
			try {
				serverPushMessageToMe(event, args[0]);
			} catch(Exception e) {
				Log.e(TAG, "string to json error : " + e.getMessage());
			}
		}
	}

	/**
	 * When no connected socket exists, the message is dropped without notice. Nothing is queued.
	 */
	public void sendMessage(String event, JSONObject json) {
		if(socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(event, json);
		}
	}
	
	/**
	 * Static twin of sendMessage, for callers that have no bound instance. It sends through the
	 * same shared socket.
	 */
	public static void sendMessageStatic(String event, JSONObject json) {
		if(socketStatic != null && socketStatic.isConnected()) {
			socketStatic.emit(event, json);
		}
	}

	/**
	 * Routes by event name. "loginCallBack" carries a JSON object as a string, "UUL_CB" carries a
	 * location-update reply, and any other event carries a JSON array of notices. Each payload is
	 * cast to String, so a payload of another type throws, and on logs the error.
	 */
	private void serverPushMessageToMe(String event, Object object) {
		if("loginCallBack".equals(event)) {
			String loginResult = (String) object;
			// A reply without "global.socket.exception" goes to the parse branch. A reply that holds
			// it anywhere takes the 10 s retry path below.
			if(StringUtil.isEmpty(loginResult) || loginResult.indexOf("global.socket.exception") < 0) {
				// Any reply that reaches this branch ends the login attempt, so a later
				// connectSocket is no longer blocked.
				isLogining = false;
				try {
					JSONObject json = new JSONObject(loginResult);
					// A reply that has neither "msg" nor "message" returns here, and isLogined
					// stays false.
					if(!json.has("msg") && !json.has("message")) {
						if(json.has("messageType")) {
							try {
								String result = "";
								if(json.has("message")) {
									result = json.getString("message");
								} else if(json.has("msg")) {
									result = json.getString("msg");
								}
								if(SymeZaUtil.isDebug) {
									Log.e(TAG, result);
								}
								if("mobileapp.user.unlogon".equals(result)) {
									isLogined = false;
									socketStatic.disconnect();
									SymeZaUtil.userModel.setKey("");
								}
							} catch(Exception e) {
								Log.e(TAG, "get login result json error : " + e.getMessage());
							}
						}
						return;
					}
					try {
						String result = "";
						// When both fields are present, "message" wins over "msg".
						if(json.has("message")) {
							result = json.getString("message");
						} else if(json.has("msg")) {
							result = json.getString("msg");
						}
						if(SymeZaUtil.isDebug) {
							Log.e(TAG, result);
						}
						// This is the only place where isLogined becomes true.
						if("global.success".equals(result)) {
							if(SymeZaUtil.isDebug) {
								Log.e(TAG, "socket login success!!!");
							}
							isLogined = true;
							// login success.
						} else if("0".equals(result)) {
							// Blocks the thread that delivered this event for 30 s, then sends
							// login again on the same socket.
							Thread.sleep(RECONNECT_TIMEOUT);
							sendLoginPackage();
						} else if("global.socket.exception".equals(result)) {
							Thread.sleep(RECONNECT_TIMEOUT);
							sendLoginPackage();
						} else if("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {
							// Dropping userModel makes later connectSocket and sendLoginPackage
							// calls log and return until a user is set again. The socket_logout
							// broadcast goes only to holders of the socketevent permission.
							SymeZaUtil.userModel.setKey("");
							SymeZaUtil.userModel = null;
							Intent i = new Intent();
							i.setAction("com.symeza.symeza.cn_tl_10133.socket_logout");
							if(android.os.Build.VERSION.SDK_INT > 7) {
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
						}
					} catch(Exception e) {
						Log.e(TAG, "get login result json error : " + e.getMessage());
					}
				} catch(Exception e) {
					Log.e(TAG, "string to json erro : " + e.getMessage());
				}
			} else {
				try {
					// A reply containing "global.socket.exception" anywhere waits 10 s here,
					// shorter than the 30 s used when the parsed result equals that string.
					Thread.sleep(10000);
					sendLoginPackage();
				} catch(Exception e) {
					Log.e(TAG, "get login result json error : " + e.getMessage());
				}
			}
		} else if("UUL_CB".equals(event)) {
			try {
				JSONObject json = new JSONObject((String) object);
				// A reply to a location update sent elsewhere over the socket. updateLocationPush
				// decides between success, logout and alarm.
				updateLocationPush(json);
			} catch(Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else {
			try {
				JSONArray array = new JSONArray((String) object);
				if(SymeZaUtil.isDebug) {
					Log.i(TAG, "serverPushMessageToMe : " + array.toString());
				}
				if(array != null) {
					if(array.length() > 0) {
						// Walks from the last element to the first. Example: if three notices
						// share one type, indexes 2, 1 and 0 are handled in that order, and index
						// 0's notice is the one left showing.
						int index = array.length() - 1;
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						long[] pattern = {100, 1000, 200, 1000, 300, 1000};
						// Vibrates once per array, not once per element. The pattern is 100 ms
						// wait, then on 1000 / off 200 / on 1000 / off 300 / on 1000, which is 3.6
						// s in total. -1 means the pattern does not repeat.
						vibrator.vibrate(pattern, -1);
						while(index >= 0) {
							// The cast throws if an element is not an object. The catch sits
							// outside the loop, so the remaining elements are skipped.
							JSONObject o = (JSONObject) array.get(index);
							// An element with both "type" and "msg" goes to showNotification, even
							// when its type is NEW_DELIVERY_TASK. A NEW_DELIVERY_TASK without
							// "msg" is a dispatch offer. Any other element is ignored.
							if(o.has("type") && o.has("msg")) {
								showNotification(o.getString("type"), o.getString("msg"), o);
							} else if(o.has("type") && "NEW_DELIVERY_TASK".equals(o.getString("type"))) {
								progressNewDispatchEvent(o);
							}
							index--;
						}
					}
				}
			} catch(Exception e) {
				Log.e(TAG, "string to json array : " + e.getMessage());
			}
		}
	}
	
	/**
	 * "1" means success. A logout code clears the key and broadcasts socket_logout but, unlike the
	 * login path, keeps userModel. Any other result, or a reply with neither field, goes to
	 * alertLocationUpdateError.
	 */
	private void updateLocationPush(JSONObject json) {
		if(!json.has("msg") && !json.has("message")) {
			// error
			alertLocationUpdateError();
		} else {
			try {
				String result = "";
				if(json.has("message")) {
					result = json.getString("message");
				} else if(json.has("msg")) {
					result = json.getString("msg");
				}
				if(SymeZaUtil.isDebug) {
					Log.i(TAG, "updateLocationPush result : " + result);
				}
				if("1".equals(result)) {
					updateLocationSuccess();
				} else if("mobileapp.user.unlogon".equals(result) || "global.key.invalid".equals(result)) {
					SymeZaUtil.userModel.setKey("");
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_tl_10133.socket_logout");
					if(android.os.Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				} else {
					alertLocationUpdateError();
				}
			} catch(Exception e) {
				Log.e(TAG, "update location error : " + e.getMessage());
			}
		}
	}
	
	private void updateLocationSuccess() {
		// Stores the current position as the last reported one.
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel.getMyLatitude());
		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel.getMyLongitude());
		// Resetting this timestamp makes the next error alarm wait 10 minutes from this success.
		StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
		updateLastTimeNotify();
	}
	
	private void updateLastTimeNotify() {
		// Only for user type 2 with vehicle type "7", the same condition alertLocationUpdateError
		// checks. The notice says "last position update" and gives the time.
		if(2 == SymeZaUtil.userModel.getUserType() && "7".equals(SymeZaUtil.userModel.getVehicleType())) {
			String dateString = dateformat.format(new Date());
			notification.tickerText = "最后位置更新: " + dateString;
			notification.defaults = 0;
			notification.when = new Date().getTime();
			PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
			notification.setLatestEventInfo(CoreService.this, "最后位置更新", dateString, contentIntent);
			notificationManager.notify(ID_NOTIFICATION, notification);
		}
	}
	
	/**
	 * Lets a bound client call the public methods directly, for example sendMessage or
	 * connectSocket.
	 */
	public class CoreServiceBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}

	/**
	 * Each player is created on first use and reused afterwards. onDestroy releases any that
	 * exist.
	 */
	private MediaPlayer locationUpdateFailedSound = null;
	private MediaPlayer newCallSoundForDriver = null;
	private MediaPlayer newCallSoundForRider = null;
	private MediaPlayer newDriverSound = null;
	private MediaPlayer newTaxiSound = null;
	private MediaPlayer newRiderSound = null;
	private MediaPlayer mV2NewDispatchSound;
	private MediaPlayer riderCreateOrderTaxiSound = null;
	private MediaPlayer driverGrabOrderSound = null;
	private MediaPlayer riderCancelOrderTaxiSound = null;
	private MediaPlayer driverCancelOrderTaxiSound = null;
	private MediaPlayer mTaskCanceledSound = null;
	
	/**
	 * Stays silent between 02:00 and 07:59, because the hour must be greater than 1 and less than
	 * 8. Example: at 01:30 the hour is 1, so a sound is allowed; at 07:59 the hour is 7, so it is
	 * muted.
	 */
	private void alertLocationUpdateError() {
		boolean statusFlag = false;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if(hour > 1 && hour < 8) {
			// disable alert sound;
		} else {
			if(StaticUtil.update_location_error_sound_played_count < 3
					&& 2 == SymeZaUtil.userModel.getUserType()
					&& "7".equals(SymeZaUtil.userModel.getVehicleType())) {
				// alert sound is limited to 3 times, at least 10 minutes apart.
				if(new Date().getTime() - StaticUtil.lastTimeForUpdateLocationError > 600000) {
					if(locationUpdateFailedSound == null) {
						locationUpdateFailedSound = MediaPlayer.create(CoreService.this, R.raw.location_updated_sound);
					}
					if(locationUpdateFailedSound != null) {
						if(!locationUpdateFailedSound.isPlaying()) {
							AudioManager mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
							// RINGER_MODE_SILENT : 静音.
							if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
								// A skipped alarm in silent mode changes neither the counter nor
								// the timestamp, so it does not use up one of the three plays.
								statusFlag = true;
							}
							if(statusFlag) {
								if(SymeZaUtil.isDebug) {
									Log.e(TAG, "not play sound");
								}
							} else {
								locationUpdateFailedSound.start();
								StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
								StaticUtil.update_location_error_sound_played_count++;
								if(SymeZaUtil.isDebug) {
									Log.e(TAG, "play error sound");
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wakes the screen and disables the keyguard, sets the ticker, plays the sound for the type,
	 * then dispatches on eventType. The one shared Notification is changed in place before each
	 * post.
	 */
	private void showNotification(String eventType, String msg, JSONObject o) {
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released as soon as the
			// keyguard is disabled, and the keyguard lock is not re-enabled here.
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			wl.acquire();
			
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			
			kl.disableKeyguard();
			wl.release();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		
		String dateString = dateformat.format(new Date());
		
		notification.tickerText = msg;
		// 0 turns off the system's default sound and vibration for the notice; playSound supplies
		// the audio instead.
		notification.defaults = 0;
		notification.when = new Date().getTime();
		playSound(eventType);
		
		// The status comes from the CONTENT_STATUS field of the screen that handles this event
		// type.
		int progressStatus = progressStatus(eventType);
		if(SymeZaUtil.isDebug) {
			Log.e(TAG, "progressStatus : " + progressStatus);
		}
		if("SYSTEM_NOTIFY".equals(eventType)) {
			// notification for user action.
			processSystemMessage(o);
		} else if("NEW_REAL_TIME_TAXI".equals(eventType)) {
			PendingIntent contentIntent = null;
			// ON_PROGRESS opens SymeZa, BACKGROUND reopens Content as single-top, and FRONT uses
			// an EmptyService target and sends a throttled refresh broadcast. Any other status
			// leaves contentIntent null.
			switch(progressStatus) {
			case STATUS_ON_PROGRESS :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
				// refresh the persons around at most once per gap.
				if(new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_tl_10133.newrealtimetaxi");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			// Cancelling before notifying with the same id makes the new ticker show again instead
			// of updating silently.
			notificationManager.cancel(106);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(106, notification);
		} else if("NEW_REAL_TIME_DRIVER".equals(eventType)) {
			PendingIntent contentIntent = null;
			switch(progressStatus) {
			case STATUS_ON_PROGRESS :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
				if(new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_tl_10133.newrealtimedriver");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager.cancel(105);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(105, notification);
		} else if("NEW_REAL_TIME_RIDER".equals(eventType)) {
			PendingIntent contentIntent = null;
			switch(progressStatus) {
			case STATUS_ON_PROGRESS :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, Content.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
				break;
			case STATUS_FRONT :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
				if(new Date().getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_tl_10133.newrealtimerider");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager.cancel(104);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(104, notification);
		} else if("NEW_RIDE_CALL".equals(eventType)) {
			PendingIntent contentIntent = null;
			switch(progressStatus) {
			case STATUS_ON_PROGRESS :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND :
				Intent toLaunch = new Intent(getApplicationContext(), Content.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the same target and
				// replaces its extras.
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case STATUS_FRONT :
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
				// Unlike the three events above, this broadcast is sent every time, with no gap
				// check.
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.newridecall");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				break;
			}
			notificationManager.cancel(103);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(103, notification);
		} else if("NEW_RESERVE".equals(eventType)) {
			// This branch does not use progressStatus. The target is the same in every state, and
			// the broadcast is throttled by the reservation timestamp.
			PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
			if(new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.ridercreateorder");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				last_get_order_taxi_time = new Date().getTime();
			}
			notificationManager.cancel(100);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(100, notification);
		} else if("RESERVE_TASK_CREATED".equals(eventType)) {
			PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			if(new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.drivergradorder");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				last_get_order_taxi_time = new Date().getTime();
			}
			notificationManager.cancel(107);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(107, notification);
		} else if("RESERVE_TASK_CANCELED".equals(eventType)) {
			PendingIntent contentIntent;
			// User type 2 sends ridercancelorder and any other user type sends drivercancelorder.
			// Both share the reservation timestamp, so a cancel within 30 s of a create broadcast
			// sends nothing.
			if(2 == SymeZaUtil.userModel.getUserType()) {
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
				if(new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_tl_10133.ridercancelorder");
					if(android.os.Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
					last_get_order_taxi_time = new Date().getTime();
				}
			} else {
				contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
				if(new Date().getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_tl_10133.drivercancelorder");
					if(android.os.Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
					last_get_order_taxi_time = new Date().getTime();
				}
			}
			notificationManager.cancel(101);
			notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
			notificationManager.notify(101, notification);
		} else if("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			// The delivery task handlers all post under id 108, so only the latest task state
			// stays in the status bar.
			progressDeliveryTaskAcceptedEvent(progressStatus, msg, dateString);
		} else if("DELIVERY_TASK_ROBBED".equals(eventType)) {
			progressTaskGrabedByOtherEvent(progressStatus, msg, dateString, o);
		} else if("TASK_CANCELED".equals(eventType)) {
			progressTaskCanceledEvent(progressStatus, msg, dateString);
		} else if("TASK_FINISHED".equals(eventType)) {
			progressTaskFinishedEvent(progressStatus, msg, dateString, o);
		} else if("TASK_ARRIVED_START_POINT".equals(eventType)) {
			// driver at rider from place.
			progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg, dateString, o);
		} else if("TASK_STARTED".equals(eventType)) {
			// rider on car
			progressTaskRiderOnCar(progressStatus, msg, dateString, o);
		} else if("TASK_RESUME_WAITING_RIDER".equals(eventType)) {
			progressTaskDriverWrongPressRiderOnCar(progressStatus, msg, dateString, o);
		} else if("NEW_EVENT".equals(eventType)) {
			progressNewEvent(progressStatus, msg, dateString, o);
		}
	}

	/**
	 * A notice with a non-empty "msg" is posted under id 110. showNotification has already set the
	 * ticker, and playSound has no sound for SYSTEM_NOTIFY.
	 */
	private void processSystemMessage(JSONObject o) {
		if(o != null && o.has("msg")) {
			try {
				String msg = o.getString("msg");
				if(!StringUtil.isEmpty(msg)) {
					Intent toLaunch = new Intent(getApplicationContext(), EmptyService.class);
					toLaunch.setAction(Intent.ACTION_MAIN);
					PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
					
					String dateString = dateformat.format(new Date());
					notificationManager.cancel(110);
					notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
					notificationManager.notify(110, notification);
				}
			} catch(Exception e) {
				Log.e(TAG, "get system notification message error : " + e.getMessage());
			}
		}
	}

	/**
	 * Sets the task status back to "0" and broadcasts v2_task_resume, then posts under id 109. The
	 * new_event broadcast goes out last.
	 */
	private void progressNewEvent(int progressStatus, String msg, String dateString, JSONObject o) {
		if(o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), EmptyService.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.v2_task_resume");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				
				notificationManager.cancel(109);
				notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
				notificationManager.notify(109, notification);
				
				Intent newEventIntent = new Intent();
				newEventIntent.setAction("com.symeza.symeza.cn_tl_10133.new_event");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(newEventIntent, "com.symeza.symeza.cn_tl_10133.socketevent");
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Puts the task status back to "0" and sends the same v2_task_resume broadcast as
	 * progressNewEvent, but posts under id 108.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int progressStatus, String msg, String dateString, JSONObject o) {
		if(o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.v2_task_resume");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				
				notificationManager.cancel(108);
				notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
				notificationManager.notify(108, notification);
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Sets the task status to "1" before broadcasting v2_task_start, so receivers that read
	 * userModel already see the new status.
	 */
	private void progressTaskRiderOnCar(int progressStatus, String msg, String dateString, JSONObject o) {
		if(o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				
				SymeZaUtil.userModel.setV2TaskStatus("1");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.v2_task_start");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				
				notificationManager.cancel(108);
				notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
				notificationManager.notify(108, notification);
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Only broadcasts and notifies. The stored task status is left unchanged.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus, String msg, String dateString, JSONObject o) {
		if(o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_tl_10133.v2_task_arrived_start_point");
				if(android.os.Build.VERSION.SDK_INT > 7) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				
				notificationManager.cancel(108);
				notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
				notificationManager.notify(108, notification);
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Posts no notification and only broadcasts the id taken from "associateID". A missing
	 * "associateID" makes getString throw, and the error is logged.
	 */
	private void progressTaskGrabedByOtherEvent(int progressStatus, String msg, String dateString, JSONObject o) {
		if(o != null) {
			try {
				String requirementID = o.getString("associateID");
				if(!StringUtil.isEmpty(requirementID)) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_tl_10133.newdispatchgrabedbyother");
					i.putExtra("requirementID", requirementID);
					if(android.os.Build.VERSION.SDK_INT > 7) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
				}
			} catch(Exception e) {
				Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
			}
		}
	}
	
	/**
	 * o is used without a null check. When "associateID" is present, the task id is stored with
	 * type "1" and status "5". The broadcast and the notice go out even if that step failed.
	 */
	private void progressTaskFinishedEvent(int progressStatus, String msg, String dateString, JSONObject o) {
		try {
			if(o.has("associateID")) {
				String taskId = o.getString("associateID");
				if(!StringUtil.isEmpty(taskId)) {
					SymeZaUtil.userModel.setV2TaskID(taskId);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderRateForDriverActivity.class);
		toLaunch.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_tl_10133.v2_task_finished");
		if(android.os.Build.VERSION.SDK_INT > 7) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
		
		notificationManager.cancel(108);
		notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}

	/**
	 * The cancel sound plays regardless of ringer mode and the 30 s gap that playSound applies.
	 * clearV2Status runs before the broadcast, so receivers see the cleared state.
	 */
	private void progressTaskCanceledEvent(int progressStatus, String msg, String dateString) {
		if(mTaskCanceledSound == null) {
			mTaskCanceledSound = MediaPlayer.create(CoreService.this, R.raw.v2_real_time_cancel);
		}
		if(mTaskCanceledSound != null) {
			mTaskCanceledSound.start();
		}
		SymeZaUtil.userModel.clearV2Status();
		PendingIntent contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
		
		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_tl_10133.v2_task_canceled");
		if(android.os.Build.VERSION.SDK_INT > 7) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
		
		notificationManager.cancel(108);
		notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}

	/**
	 * Stops and releases any dispatch sound that is already playing, so a new task does not
	 * overlap the previous alert. A new player is created only when a new sound is needed.
	 */
	private void progressNewDispatchEvent(JSONObject o) {
		if(mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()) {
			mV2NewDispatchSound.stop();
			mV2NewDispatchSound.release();
			mV2NewDispatchSound = null;
		}
		try {
			// Same screen wake and keyguard release as showNotification, because dispatch offers
			// bypass it.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			wl.acquire();
			
			KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			
			kl.disableKeyguard();
			wl.release();
		} catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		try {
			String tip = o.getString("tip");
			String amount = o.getString("amount");
			String deliveryTaskID = o.getString("deliveryTaskID");
			// All three fields must be non-empty; otherwise nothing is shown and the values are
			// logged. getString throws when a key is absent, and the outer catch handles it.
			if(!StringUtil.isEmpty(tip) && !StringUtil.isEmpty(amount) && !StringUtil.isEmpty(deliveryTaskID)) {
				// Null after the release above; otherwise the existing player, which is idle at
				// this point, is reused.
				if(mV2NewDispatchSound == null) {
					mV2NewDispatchSound = MediaPlayer.create(CoreService.this, R.raw.v2_new_dispatch_sound);
				}
				if(mV2NewDispatchSound != null) {
					if(!mV2NewDispatchSound.isPlaying()) {
						AudioManager mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
						// RINGER_MODE_SILENT : 静音.
						boolean statusFlag = false;
						if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
							statusFlag = true;
						}
						if(statusFlag) {
							if(SymeZaUtil.isDebug) {
								Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
							}
						} else {
							try {
								mV2NewDispatchSound.start();
								// Writes the same timestamp and counter that
								// alertLocationUpdateError reads. A dispatch sound therefore
								// postpones location alarms by 10 minutes and counts toward their
								// limit of three.
								StaticUtil.lastTimeForUpdateLocationError = new Date().getTime();
								StaticUtil.update_location_error_sound_played_count++;
								if(SymeZaUtil.isDebug) {
									Log.e(TAG, "play new dispatch sound");
								}
							} catch(Exception e) {
								Log.e(TAG, "play new dispatch sound erro : " + e.getMessage());
							}
						}
					}
				}
				
				// A missing commission still throws at getString; only an empty one becomes "0".
				String commissionValue = o.getString("commission");
				if(StringUtil.isEmpty(commissionValue)) {
					commissionValue = "0";
				}
				Intent intent = new Intent(getApplicationContext(), RealTimeTaxiNewDispatchActivity.class);
				// NEW_TASK is needed to start an activity from a service. CLEAR_TOP removes
				// screens above an existing instance of the target.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("amount", o.getString("amount"));
				intent.putExtra("deliveryTaskID", o.getString("deliveryTaskID"));
				intent.putExtra("requirementID", o.getString("requirementID"));
				intent.putExtra("fromaddress", o.getString("fromAddress"));
				intent.putExtra("gotoaddress", o.getString("toAddress"));
				intent.putExtra("tip", o.getString("tip"));
				intent.putExtra("currency", o.getString("currency"));
				intent.putExtra("latitude", o.getString("latitude"));
				intent.putExtra("longitude", o.getString("longitude"));
				intent.putExtra("commission", commissionValue);
				String starScore = o.getString("avgRiderStar");
				int avgRiderStar = 0;
				try {
					// Doubles the rating and truncates it. Example: if stringToDouble returns 4.3,
					// the result is 8.6, which becomes 8.
					avgRiderStar = (int) (SymeZaUtil.stringToDouble(starScore) * 2);
				} catch(Exception e) {
					Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
				}
				intent.putExtra("credit", avgRiderStar);
				String callTaxiRateString = o.getString("callTaxiRate");
				
				double callTaxiRate = 0;
				try {
					// Turns a fraction into a percentage that is truncated below. Example: 0.756
					// becomes 75.6, which is passed as 75.
					callTaxiRate = SymeZaUtil.stringToDouble(callTaxiRateString) * 100;
				} catch(Exception e) {
					Log.e(TAG, "avgRiderStar, string to int error : " + e.getMessage());
				}
				intent.putExtra("callsuccess", (int) callTaxiRate);
				startActivity(intent);
			} else {
				Log.e(TAG, "progressNewDispatchEvent have field null : " + String.format("%s, %s, %s", tip, amount, deliveryTaskID));
			}
		} catch(Exception e) {
			Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
		}
	}

	/**
	 * ON_PROGRESS and BACKGROUND both open the waiting map screen. FRONT uses an EmptyService
	 * target, and any other status leaves contentIntent null.
	 */
	private void progressDeliveryTaskAcceptedEvent(int progressStatus, String msg, String dateString) {
		Intent toLaunch = new Intent(getApplicationContext(), RealTimeRiderWaitingGrabedMapActivity.class);
		toLaunch.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = null;
		switch(progressStatus) {
		case STATUS_ON_PROGRESS :
			contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_BACKGROUND :
			contentIntent = PendingIntent.getActivity(CoreService.this, 0, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_FRONT :
			contentIntent = PendingIntent.getActivity(CoreService.this, 0, new Intent(CoreService.this, EmptyService.class), 0);
			break;
		}
		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_tl_10133.delivery_task_accepted");
		if(android.os.Build.VERSION.SDK_INT > 7) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_tl_10133.socketevent");
		
		notificationManager.cancel(108);
		notification.setLatestEventInfo(CoreService.this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}
	
	/**
	 * Maps each event to the CONTENT_STATUS of the screen that handles it. For
	 * RESERVE_TASK_CANCELED, the result depends on whether the user type is 2. Unknown types fall
	 * back to Content's status.
	 */
	private int progressStatus(String eventType) {
		if("NEW_REAL_TIME_DRIVER".equals(eventType) || "NEW_REAL_TIME_RIDER".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if("NEW_REAL_TIME_TAXI".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if("NEW_RIDE_CALL".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if("NEW_RESERVE".equals(eventType)) {
			return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
		} else if("RESERVE_TASK_CREATED".equals(eventType)) {
			return AppointCallCarActivity.CONTENT_STATUS;
		} else if("RESERVE_TASK_CANCELED".equals(eventType)) {
			if(2 == SymeZaUtil.userModel.getUserType()) {
				return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			}
			return AppointCallCarActivity.CONTENT_STATUS;
		} else if("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			return RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
		}
		return Content.CONTENT_STATUS;
	}
	
	/**
	 * Plays only when the stored voice setting is absent or equals "novoice"; any other stored
	 * value mutes it. It also needs the 30 s gap to have passed and the ringer not to be silent.
	 */
	private void playSound(String event) {
		boolean playSound = true;
		SharedPreferences sp = getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE);
		if(sp != null) {
			String s = sp.getString("systemsettingvoicekey", "novoice");
			if(!"novoice".equals(s)) {
				playSound = false;
			}
		}
		if(playSound) {
			if((new Date().getTime() - last_sound_play_time) >= SOUND_PLAY_GAP) {
				boolean statusFlag = false;
				AudioManager mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
				// RINGER_MODE_SILENT : 静音.
				if(mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
					statusFlag = true;
				}
				if(!statusFlag) {
					// The time is stored before the type is checked, so a type with no sound still
					// starts the gap. Example: SYSTEM_NOTIFY at 0 s plays nothing, and
					// NEW_REAL_TIME_TAXI at 20 s then stays silent.
					last_sound_play_time = new Date().getTime();
					if("NEW_RIDE_CALL".equals(event)) {
						// 这里会区分司机和乘客.
						if(2 == SymeZaUtil.userModel.getUserType()) {
							if(newCallSoundForDriver == null) {
								newCallSoundForDriver = MediaPlayer.create(CoreService.this, R.raw.real_tim_rider_call);
							}
							if(newCallSoundForDriver != null) {
								newCallSoundForDriver.start();
							}
						} else {
							if(newCallSoundForRider == null) {
								newCallSoundForRider = MediaPlayer.create(CoreService.this, R.raw.real_tim_driver_call);
							}
							if(newCallSoundForRider != null) {
								newCallSoundForRider.start();
							}
						}
					} else if("NEW_REAL_TIME_DRIVER".equals(event)) {
						if(newDriverSound == null) {
							newDriverSound = MediaPlayer.create(CoreService.this, R.raw.real_time_new_driver);
						}
						if(newDriverSound != null) {
							newDriverSound.start();
						}
					} else if("NEW_REAL_TIME_TAXI".equals(event)) {
						if(newTaxiSound == null) {
							newTaxiSound = MediaPlayer.create(CoreService.this, R.raw.real_time_new_taxi);
						}
						if(newTaxiSound != null) {
							newTaxiSound.start();
						}
					} else if("NEW_REAL_TIME_RIDER".equals(event)) {
						if(newRiderSound == null) {
							newRiderSound = MediaPlayer.create(CoreService.this, R.raw.real_time_new_rider);
						}
						if(newRiderSound != null) {
							newRiderSound.start();
						}
					} else if("NEW_RESERVE".equals(event)) {
						if(riderCreateOrderTaxiSound == null) {
							riderCreateOrderTaxiSound = MediaPlayer.create(CoreService.this, R.raw.new_reserve);
						}
						if(riderCreateOrderTaxiSound != null) {
							riderCreateOrderTaxiSound.start();
						}
					} else if("RESERVE_TASK_CREATED".equals(event)) {
						if(driverGrabOrderSound == null) {
							driverGrabOrderSound = MediaPlayer.create(CoreService.this, R.raw.driver_grab_order);
						}
						if(driverGrabOrderSound != null) {
							driverGrabOrderSound.start();
						}
					} else if("RESERVE_TASK_CANCELED".equals(event)) {
						if(2 == SymeZaUtil.userModel.getUserType()) {
							if(riderCancelOrderTaxiSound == null) {
								riderCancelOrderTaxiSound = MediaPlayer.create(CoreService.this, R.raw.rider_cancel_order);
							}
							if(riderCancelOrderTaxiSound != null) {
								riderCancelOrderTaxiSound.start();
							}
						} else {
							if(driverCancelOrderTaxiSound == null) {
								driverCancelOrderTaxiSound = MediaPlayer.create(CoreService.this, R.raw.driver_cancel_order);
							}
							if(driverCancelOrderTaxiSound != null) {
								driverCancelOrderTaxiSound.start();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Emits "login" with the key and the user type as "signType", and marks the login as pending
	 * until loginCallBack answers. It is called from onConnect and from the retry paths, and it
	 * uses socketStatic directly.
	 */
	public void sendLoginPackage() {
		if(SymeZaUtil.userModel == null || StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if(SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
		} else {
			isLogining = true;
			isLogined = false;
			
			JSONObject o = new JSONObject();
			try {
				// accumulate on a key that does not exist yet stores the plain value, the same as
				// put.
				o.accumulate("key", SymeZaUtil.userModel.getKey());
				o.accumulate("signType", String.valueOf(SymeZaUtil.userModel.getUserType()));
				socketStatic.emit("login", o);
			} catch (JSONException e) {
				Log.e(TAG, "socket connect error : " + e.getMessage());
				// If the login object cannot be built, disconnecting lets onDisconnect reset the
				// shared state.
				socketStatic.disconnect();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		
	}
	
	@Override
	public void onCreate() {
		if(SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Started.");
		}
		CoreServiceIsAlive = true;
		if(mReconnectListener == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			mReconnectListener = new ReconnectSocketListener();
			registerReceiver(mReconnectListener, intentFilter, "com.symeza.symeza.cn_tl_10133.socketevent", null);
		}
		notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		notification = new Notification();
		
		notification.icon = R.drawable.icon_notification;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		startService();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService onStartCommand");
		}
		CoreServiceIsAlive = true;
		// START_STICKY asks the system to restart the service after it is killed. onCreate then
		// runs again and reconnects.
		return Service.START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Unregistering first means no reconnect broadcast can reopen the socket during teardown.
		if(mReconnectListener != null) {
			unregisterReceiver(mReconnectListener);
			mReconnectListener = null;
		}
		CoreServiceIsAlive = false;
		endService();
		if(mWakeLock != null) {
			// The field is not nulled here because the instance is being destroyed.
			mWakeLock.release();
		}
		// Releases every sound player that was created. Entries that were never used are still
		// null and are skipped.
		for(MediaPlayer player : new MediaPlayer[] {locationUpdateFailedSound, newCallSoundForDriver, newCallSoundForRider, newDriverSound, newTaxiSound, newRiderSound,
				mV2NewDispatchSound, riderCreateOrderTaxiSound, driverGrabOrderSound, riderCancelOrderTaxiSound, driverCancelOrderTaxiSound, mTaskCanceledSound}) {
			if(player != null) {
				player.release();
			}
		}
		
		if(SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Ended.");
		}
	}
	
	/**
	 * Only disconnects and clears isLogined. socketStatic and isLogining are reset in
	 * onDisconnect.
	 */
	public void endService() {
		if(socketStatic != null) {
			socketStatic.disconnect();
		}
		isLogined = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so reconnect requests are handled only
	 * while the service is alive.
	 */
	private class ReconnectSocketListener extends BroadcastReceiver {
		
		public ReconnectSocketListener() {
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(SymeZaUtil.isDebug) {
				Log.i(TAG, "receieve reconnect socket broadcast");
			}
			if(intent != null) {
				String action = intent.getAction();
				// The filter admits only this action, and the check keeps any other intent from
				// starting a connection.
				if(RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
					connectSocket();
				}
			}
		}
	}
}
