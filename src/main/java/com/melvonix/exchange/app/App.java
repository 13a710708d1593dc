/*
 * Holds the app-wide shared state for the chat client (logged-in user name, profile, session list,
 * notification flags) and runs its startup load. onCreate stores the singleton, reads the saved
 * credential, and may then run InitDatabase on a background thread. InitDatabase loads the profile
 * and sessions from the DAOs, and falls back to InitSession when no sessions are stored.
 * InitSession imports sessions and chats read by ObjectIO, removes duplicates, writes them to the
 * DAOs and deletes the per-user session file. When loading ends, the main thread starts
 * MessageService, sets up notifications, broadcasts "android.melvonix.db" and sets dbIsLoadOver.
 */
package com.melvonix.exchange.app;

import android.content.Intent;
import android.os.AsyncTask;

import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.db.MessageDao;
import com.melvonix.exchange.db.SessionDao;
import com.melvonix.exchange.lbs.MyLocationListenner;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.service.MessageService;
import com.melvonix.exchange.utils.AviaryUtil;
import com.melvonix.exchange.utils.ObjectIO;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.VCameraDemoApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class App extends VCameraDemoApplication {
	/**
	 * Assigned first thing in onCreate; getInstance returns null before that.
	 */
	private static App instance;
	public boolean mIsConnected=false;//是否已经连接了ChatService
	public String userName = null;
	public UserInfo myUserInfo = new UserInfo();
	/**
	 * Replaced with the DAO's list inside InitDatabase, which runs on a background thread.
	 */
	public ArrayList<SessionInfo> sessions = new ArrayList<SessionInfo>();
	
	
	public boolean isNotify = true;
	public boolean isVoice = true;
	public boolean isShake = true;
	
	/**
	 * Set true only in onPostExecute, after the database load and the service start.
	 */
	public boolean dbIsLoadOver = false;
	public MyLocationListenner myListener = new MyLocationListenner();
	

	/**
	 * 
	 * 描述：统计有未读消息的会话数
	 * @return
	 */
	public int getUnreadSession(){
		// Counts sessions rather than messages: sessions with 3, 0 and 1 unread give 2.
		int tmp=0;
		for(SessionInfo session:App.getInstance().sessions){
			if(session.noReading>0){
				tmp++;
			}
		}
		return tmp;
	}
	
	public int screen_type;
	public String session;
	
	public String musicId;
	public boolean isPlaying;
	
	public static App getInstance(){
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before InitCertificate and the background load, since InitDatabase and
		// UriConfig.getPackPath reach the application through getInstance.
		instance = this;
		InitCertificate();
		// The load runs only when the AviaryUtil timestamp is at least 3000 ms away from now,
		// before or after. Otherwise nothing is loaded, the service is not started here and
		// dbIsLoadOver stays false.
		if(Math.abs(System.currentTimeMillis() - AviaryUtil.getTimestamp(getInstance())) >= 3000){
			
			new AsyncTask<Object, Object, Object>() {

				@Override
				protected Object doInBackground(Object... arg0) {
					InitDatabase();
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					
	    			// Runs on the main thread after InitDatabase returns, so the service start,
	    			// the notification setup and the broadcast all follow the session load.
	    			Intent intent = new Intent(instance, MessageService.class);
	    	        startService(intent);
	    			PersistenceDataUtil.initNotification(App.getInstance());
	    			App.getInstance().sendBroadcast(new Intent().setAction("android.melvonix.db"));
	    			dbIsLoadOver = true;
	    		}
				
			}.execute("");

		}
		
	}
	/**
	 * 
	 * 描述：初始化本地登录信息
	 */
	public void InitCertificate(){
		String user[] = PersistenceDataUtil.getUserCertificate(this);
		
		// Only a two-element result is accepted; otherwise userName stays null and InitDatabase
		// does nothing.
		if(user != null && user.length == 2){
			userName = user[0];
			
		}
	}
	
	
	
	/**
	 * 
	 * 描述：初始化数据表，从SD卡里重新建表
	 */
	public void InitDatabase(){
		
		if(!Utils.isEmpty(userName)){
			
			//初始化用户信息
			getInstance().myUserInfo = ImDao.getInstance(this).getUserInfo(userName);
			
			// Fallback profile that carries only the uid, so later code always finds a non-null
			// myUserInfo.
			if(getInstance().myUserInfo == null){
	        	getInstance().myUserInfo = new UserInfo();
	        	getInstance().myUserInfo.uid = userName;
			}
			
			//加载Session
			sessions = SessionDao.getInstance(instance).getSessions(userName);
			
			// An empty stored list triggers the import in InitSession; otherwise the stored chats
			// are attached to each loaded session.
			if(Utils.isEmpty(sessions)){
				InitSession();
			}else{
				MessageDao.getInstance(instance).InitSessionChats(sessions);
			}
		}
		
	}
    
    
	private void InitSession(){
		
		ArrayList<SessionInfo> uSessions = ObjectIO.readSession();
        // With no imported data the DAOs are left untouched, but the session file below is still
        // deleted.
        if(uSessions != null){
        	HashSet<String> tmphash = new HashSet<String>();
        	
	        for(SessionInfo session:uSessions){
	        	session.my_uid = userName;
	        	session.friend_uid = session.uid;
	        	
	        	// Entries missing either uid are skipped before the duplicate check.
	        	if(Utils.isEmpty(session.my_uid) || Utils.isEmpty(session.friend_uid)){
	        		continue;
	        	}
	        	
	        	// my_uid is the same for every entry, so this key in effect dedupes by friend: two
	        	// entries with uid "b" keep only the first.
	        	String hashCode = session.my_uid+session.friend_uid;
	        	if(!tmphash.contains(hashCode)){
	        		tmphash.add(hashCode);
	        		sessions.add(session);
	        	} 
	        	
	        	
			}
	        long start = System.currentTimeMillis();
	        ArrayList<ChatInfo> chatInfos = new ArrayList<ChatInfo>();
	        //添加Sesion项
			for(SessionInfo session:sessions){
				 
	        	// Each session is written even when it has no session_id, but its chats are only
	        	// imported when it has one.
	        	SessionDao.getInstance(instance).addSessionInfo(session);
	        	if(!Utils.isEmpty(session.session_id))
	        	 for(ChatInfo chat:session.chats){
	        		// Chats of type 2 are not imported.
	        		if(chat.type!=2){
	        		// A chat whose id equals the logged-in user counts as sent by that user to the
	        		// friend; any other id counts as received from the friend.
	        		if(userName.equals(chat.id)){
	        			chat.send_uid = userName;
	        			chat.receive_uid = session.uid;
	        		}else{
	        			chat.send_uid = session.uid;
	        			chat.receive_uid = userName;
	        		}
	        		
	        		chat.session_id = session.session_id;
	        		
	        		
	        		chatInfos.add(chat);
	        		}
	        		
				}
				
			}
			long end = System.currentTimeMillis();
			
			// Every collected chat is handed to the DAO in a single call after the loop.
			MessageDao.getInstance(App.getInstance()).addMessageInfo(chatInfos);
			
        }
		
    	
        // The internal-storage session file is removed if it exists as a regular file, whether or
        // not anything was imported.
        String file = UriConfig.getSessionPath(userName);
        File fileData = new File(file);
        if(fileData.isFile()){
        	fileData.delete();
        }
        
        
	}
	
	
	public MyLocationListenner getMyLocationListenner() {
		return myListener;
	}
	
	
}
