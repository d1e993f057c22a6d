/*
 * Counts goal events per goal in private SharedPreferences and uploads each report to a remote
 * tracking endpoint on a background task. init must run first to store a weak context reference
 * and the application id. reportGoal then checks them and the goal, bumps the stored count and
 * starts a Reporter. Reporter sends the application id, the goal and a hashed ANDROID_ID through
 * Utility.reportToServer, and after an HTTP 200 it deletes that goal's stored count.
 */
package com.ixvinix.pt.adp.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;

import com.ixvinix.pt.adp.tracker.util.Utility;
import com.ixvinix.pt.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * <pre>
 * 指標計數
 * 
 * sample code : 
 *			Tracker.getInstance().init(this, "&lt;application_id&gt;");
 *			Tracker.getInstance().reportGoal("a_goal");
 *</pre>
 */
public class Tracker {
	private static final String NAME_LOG = "_tracker_tamedia";
	private static final String TAG = "_Tracker";
	private String applicationId;
	/**
	 * Held weakly so the singleton does not keep the caller's context alive; once it is collected,
	 * reportGoal logs an error and returns.
	 */
	private WeakReference<Context> mContext = null;
	
	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	public static Tracker instance;
	
	private Tracker(){
		
	}
	
	public static Tracker getInstance(){
		if(instance == null){
			Log.d(TAG, "C:Status1(instance == null)");
			instance = new Tracker();
		} else{
			Log.d(TAG, "C:Status2(instance != null)");
		}
		
		return instance;
	}
	
	/**
	 * initial 
	 * @param context
	 * @param applicationId
	 */
	public void init(Context context, String applicationId){
		Log.d(TAG, "init invoked!!");
		
		// Calling init again replaces both the context and the application id, so later reports
		// use the latest values.
		mContext = new WeakReference<Context>(context);
		this.applicationId = applicationId;
	}
	
	/**
	 * report goal information to server
	 * @param goal
	 */
	public void reportGoal(String goal){
		// A report is dropped with only a log line when init was not called, its context was
		// collected, or the application id or goal is null or empty; nothing is counted in those
		// cases.
		if(mContext == null || mContext.get() == null){
			Log.e(TAG, "getContext from reference return null(0)");
			return;
		}
		Context ctx = mContext.get();
		if(ctx == null || applicationId == null){
			Log.e(TAG, "getContext from reference return null(1)");
			return;
		}
		
		if(applicationId == null || "".equals(applicationId)){
			Log.e(TAG, "Please input the valid applicationId for tracking.");
			return;
		}
		
		if(goal == null || "".equals(goal)){
			Log.e(TAG, "Please input the valid goal for tracking.");
			return;
		}
		
		SharedPreferences pref = ctx.getSharedPreferences(NAME_LOG, Context.MODE_PRIVATE);
		if(pref == null){
			Log.e(TAG, "getPreferences from reference return null");
			return;
		}
		
		// pending count per goal, cleared once the upload succeeds
		int counts = pref.getInt(goal, 0);
		Log.d(TAG, "counts(1) : " + counts);
		// Example: the first report of "a_goal" stores 1; if that upload fails, the next report
		// stores 2.
		counts++;
		Log.d(TAG, "counts(2) : " + counts);
		pref.edit().putInt(goal, counts).commit();
		
		// Each call starts its own task, so several uploads for the same goal can be in flight at
		// once.
		new Reporter(ctx, goal).execute();
	}
	
	/**
	 * Report to server
	 */
	private class Reporter extends AsyncTask<Void, Void, Boolean>{
		private WeakReference<Context> _context = null;
		private WeakReference<SharedPreferences> _pref = null;
		private String goal = null;
		public Reporter(Context context, String goal){
			// the application context outlives the caller, so the upload still runs after an
			// activity passed in is finished and collected
			_context = new WeakReference<Context>(context.getApplicationContext());
			this.goal = goal;
			// Uses the same preferences file as reportGoal, so the task reads and removes the
			// count that reportGoal incremented.
			_pref = new WeakReference<SharedPreferences>(context.getSharedPreferences(NAME_LOG, Context.MODE_PRIVATE));
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// Runs on the main thread after doInBackground; true means HTTP 200, and removing the
			// key restarts that goal's count at 0.
			if(result){
				if(_context.get() != null){
					SharedPreferences pref = _pref.get();
					pref.edit().remove(goal).commit();
					Log.d(TAG, "counts(after remove~)" + pref.getInt(goal, 0));
				} else{
					Log.e(TAG, "getContext from reference return null");
				}
			} else{
				SharedPreferences pref = _pref.get();
				Log.d(TAG, "counts(fail upload and no remove)" + pref.getInt(goal, 0)); 
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SharedPreferences pref = _pref.get();
			int counts = pref.getInt(goal, 0);
			Log.d(TAG, "applicationId/goal/counts : " + applicationId + "/" + goal + "/"
					+ counts);
			// The raw ANDROID_ID is passed through convertToMD5ID before it goes into the request
			// URL.
			String _id = Settings.Secure.getString(_context.get().getContentResolver(),
                    Settings.Secure.ANDROID_ID); 
			try {
				int code = Utility.reportToServer(applicationId, goal, Utility.convertToMD5ID(_id));
				// Any status other than 200, including other 2xx codes, is treated as failure and
				// leaves the stored count in place.
				if(code != HttpURLConnection.HTTP_OK){
					return false;
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}
	}
	
}
