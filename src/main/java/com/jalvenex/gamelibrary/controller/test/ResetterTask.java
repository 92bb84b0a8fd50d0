/*
 * Resets, for one Google account, the scores of one leaderboard and then all achievements through
 * the Play Games management REST endpoints. It runs as an AsyncTask because
 * GoogleAuthUtil.getToken blocks and must not run on the main thread. The token obtained for
 * mAccountName and mScope is appended to each request as the access_token query parameter.
 */
package com.jalvenex.gamelibrary.controller.test;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ResetterTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "ResetterTask";
 
    public String mAccountName;
    public String mScope;
    public Context mContext;

    public ResetterTask(Context con, String name, String sc){
        mContext = con;
        mAccountName = name;
        mScope = sc;
    }
    @Override
    protected Void doInBackground(Void... params) {
        try {
            String accesstoken = GoogleAuthUtil.getToken(mContext,
                    mAccountName, mScope);


            HttpClient client = new DefaultHttpClient();
            String leaderboardid = "YOUR_LEADERBOARD_ID";
            HttpPost post1 = new HttpPost(
                "https://www.googleapis.com/games/v1management/leaderboards/"
                + leaderboardid
                + "/scores/reset?access_token=" + accesstoken);

            // The raw response body is logged unparsed; no status check is made before the success
            // message.
            Log.d(TAG, EntityUtils.toString(client.execute(post1).getEntity()));
            Log.w(TAG, "Reset leaderboard done.");
            

            // Reached only if the token fetch and the leaderboard reset did not throw; it reuses
            // the same client and token.
            HttpPost post3 = new HttpPost(
                "https://www.googleapis.com/games/v1management/achievements/reset?access_token="
                + accesstoken);

            Log.d(TAG, EntityUtils.toString(client.execute(post3).getEntity()));
            Log.w(TAG, "Reset achievements done.");

        } catch (Exception e) {
            // A failure at any step ends up here, so later resets are skipped and nothing is
            // retried.
            Log.e(TAG, "Failed to reset: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    
    }
}
