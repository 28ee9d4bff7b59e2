/*
 * Keeps one app-wide WebSocket to the server and turns the server's JSON events into calls on
 * registered listeners, connecting only while the user is logged in. The single instance registers
 * itself for connectivity broadcasts when it is built. Each broadcast records whether a network is
 * up, and a ten-second debounced runnable then either reconnects and tells listeners to refresh,
 * or disconnects. On connect it sends a check-in message with the session identifiers and starts a
 * heartbeat that repeats every three minutes until disconnect. Incoming text messages are posted
 * to the handler and dispatched by EVENT_TYPE.
 */
package com.melvavan.client.models.protocols;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.codebutler.android_websockets.WebSocketClient;
import com.melvavan.client.MelvaVanApplication;
import com.melvavan.client.utils.DLog;

import java.net.URI;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketService extends BroadcastReceiver{
	/**
	 * Heartbeat period in milliseconds: 3 * 60000 = 180000.
	 */
	final static int TIMER_INTERVAL =  3 * 60000;
	/**
	 * Built eagerly when the class loads, so the first access to the class registers the receiver
	 * and attempts a connect.
	 */
	private static WebSocketService instance = new WebSocketService();
	
	/**
	 * Only onReconnect must be implemented; the other callbacks default to no-ops, so subclasses
	 * override just the events they need.
	 */
	public static abstract class Listener{
		public void onSessionUpdate(String sid){}
		public void onSessionListUpdateForSalon(String salonId){}
		public void onNewRecommenedForSalon(String salonId){}
		public abstract void onReconnect();
	}
	
	/**
	 * The list allows duplicates, so adding the same listener twice makes it receive every event
	 * twice.
	 */
	public void addListener(Listener listener){
    	DLog.info(this, "add listner: " + listener);
    	listeners.add(listener);
    }
    
    /**
     * LinkedList.remove drops only the first matching entry.
     */
    public void removelistener(Listener listener){
    	DLog.info(this, "remove listener: " +listener);
    	listeners.remove(listener);
    }
    
	private LinkedList<Listener> listeners = new LinkedList<WebSocketService.Listener>();
	
	/**
	 * True while a delayed connectivity change is queued, so a burst of broadcasts schedules only
	 * one run.
	 */
	private boolean hasChangeRequest;
	
	/**
	 * Applies whatever state onReceive recorded last; listeners get onReconnect after connect()
	 * even when connect() skipped the client because nobody is logged in.
	 */
	private Runnable changeConnectivityRunnable = new Runnable() {
		@Override
		public void run() {
			if(pendingConnectivity){
				connect();
				for(Listener listener: listeners){
					listener.onReconnect();
				}
			}
			else{
				disconnect();
			}
			
			// Clearing the flag lets the next broadcast schedule a fresh run.
			hasChangeRequest = false;
		}
	};

	public void disconnect(){
		DLog.info(this, "disconnect");
		client.disconnect();
		// Removing the heartbeat stops the three-minute resend chain from writing to a closed
		// socket.
		handler.removeCallbacks(instance.heartBeatRunnable);
	}
	
	public void connect(){
		DLog.info(this, "connect");
		if(LoginInfoHelper.isLogined()){
			client.connect();
		}
	}
	
	public static WebSocketService getInstance(){
		return instance;
	}
	
	/**
	 * Instance field initializers run before this body, so client and handler already exist when
	 * connect() is called below.
	 */
	private WebSocketService(){
		IntentFilter filter = new IntentFilter();
	    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	
	    MelvaVanApplication.getAppContext().registerReceiver(this, filter);
	    
	    connect();
	}
	
	
	/**
	 * Latest network state seen by onReceive, read later by the debounced runnable.
	 */
	private boolean pendingConnectivity;

	@Override
	public void onReceive(Context context, Intent intent) {
		DLog.info(this, "receive change");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	// Overwritten on every broadcast, so a drop followed by a recovery within ten seconds ends
    	// in a single connect.
    	pendingConnectivity = (netInfo != null && netInfo.isConnected()); 
      
		// Debounce connectivity changes: apply the latest state after a delay
		if(!hasChangeRequest){
			hasChangeRequest = true;
			handler.postDelayed(changeConnectivityRunnable, 10 * 1000);
		}
		
	}


	/**
	 * Bound to the looper of the thread that first loads this class; debounce runs, heartbeats and
	 * message dispatch all execute there.
	 */
	private Handler handler = new Handler();

	private WebSocketClient client = new WebSocketClient(
			URI.create("wss://" + MelvaVanApplication.SERVER_NAME + ":8210/ws_oasis"),
			new WebSocketClient.Listener() {
    	
                @Override
                public void onConnect() {
                	DLog.info(this, "Connected!");
                	
                	// Check-in carries EVENT_TYPE CHECK_IN plus drno and ssonID from
                	// ProtocolCommon; if a put fails, the partly filled object is still sent.
                	JSONObject msg = new JSONObject();
                	try {
						msg.put("EVENT_TYPE", "CHECK_IN");
						msg.put("DRNO", ProtocolCommon.getInstance().drno);
						msg.put("SSON_ID", ProtocolCommon.getInstance().ssonID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                	       
                	DLog.info(this, "Send check in message: " + msg);
                	client.send(msg.toString());
                	
                	// Calling run directly sends the first heartbeat at once and schedules the
                	// next one.
                	heartBeatRunnable.run();
                }

                @Override
                public void onMessage(final String message) {
                	DLog.info(this, String.format("Got string message! %s", message));
                	
                	// Listener callbacks are posted to the handler's thread rather than run inside
                	// the client callback.
                	handler.post(new Runnable(){
            			@Override
            			public void run() {
                        	JSONObject msgObj;
            				try {
            					msgObj = new JSONObject(message);
            					// Event types match case-insensitively and unknown types are
            					// ignored; a missing EVENT_TYPE, SID or OPEN_GROUP_ID throws
            					// JSONException, which is caught below.
            					String eventType = msgObj.getString("EVENT_TYPE");
            					if(eventType.equalsIgnoreCase("NEW_THREAD_IN_SESSION")){
            						for(Listener listener : listeners){
            							listener.onSessionUpdate(msgObj.getString("SID"));
            						}
            					}
            					else if(eventType.equalsIgnoreCase("SESSION_LIST_CHANGED_IN_OPEN_GROUP")){
            						for(Listener listener : listeners){
            							listener.onSessionListUpdateForSalon(msgObj.getString("OPEN_GROUP_ID"));
            						}
            					}
            					else if(eventType.equalsIgnoreCase("RECOMMEND_TO_JOIN_OPEN_GROUP")){
            						for(Listener listener : listeners){
            							listener.onNewRecommenedForSalon(msgObj.getString("OPEN_GROUP_ID"));
            						}
            					}
            					
            				} catch (JSONException e) {
            					e.printStackTrace();
            				}
            			}
                	});
                	
                }

                @Override
                public void onMessage(byte[] data) {
                	DLog.error(this, String.format("Got binery message! %s", new String(data)));
                }

                @Override
                public void onDisconnect(int code, String reason) {
                	DLog.info(this, String.format("Disconnected! Code: %d Reason: %s", code, reason));
                	// Only the heartbeat is stopped here; a new connection comes only from a later
                	// connectivity broadcast or a direct connect() call.
                	handler.removeCallbacks(heartBeatRunnable);
                }

                @Override
                public void onError(Exception error) {
                	DLog.info(this, "Error: " + error);
                }
	}, null);
	
	private Runnable heartBeatRunnable = new Runnable() {
		@Override
		public void run() {
			DLog.info(this, "send heartbeat package");
			client.send("a");
			// Reschedules itself each run, so the chain continues until removeCallbacks in
			// disconnect or onDisconnect.
			handler.postDelayed(this, TIMER_INTERVAL);
		}
	};
}
