/*
 * Hosts a Facebook `WebDialog` for a method and parameters passed as intent extras, then reports
 * the outcome to Unity and finishes. `FenneliaSDKFacebook.dialog` starts it, writing the method,
 * parameter bundle and callback name under keys built from `extraPrefix`. When the dialog
 * completes, `onComplete` converts the result into a small JSON string. That string is sent
 * through `FenneliaSDKFacebook.onStatus` with the callback name as the event name.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DialogActivity extends Activity implements WebDialog.OnCompleteListener 
{
	/**
	 * Shared with `FenneliaSDKFacebook.dialog`, which appends ".method", ".parameters" and
	 * ".callback" to form the extra keys.
	 */
	public static String extraPrefix = "com.fennelia.sdk.social.DialogActivity"; 

    private WebDialog dialog = null;
    private String method;
    private String callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	FenneliaSDKFacebook.log("INFO - DialogActivity.onCreate");
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before any content is added, so this
        // runs before the dialog is built.
        this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

        this.method		= this.getIntent().getStringExtra(extraPrefix + ".method");
        Bundle parameters = this.getIntent().getBundleExtra(extraPrefix + ".parameters");
        this.callback	= this.getIntent().getStringExtra(extraPrefix + ".callback");
        
        // Uses the static session that `FenneliaSDKFacebook.init` creates. `parameters` is null
        // when the caller passed an empty parameter string.
        dialog = new WebDialog.Builder(this, FenneliaSDKFacebook.session, this.method, parameters)
        			.setOnCompleteListener(DialogActivity.this).build();
 	     
        Window dialog_window = dialog.getWindow();
        dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        					   WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.show();
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	FenneliaSDKFacebook.log("INFO - DialogActivity.onActivityResult");
    	// Any returned activity result simply closes this host activity.
    	this.finish();
    }
    
	@Override
	public void onComplete(Bundle values, FacebookException error) 
	{
    	FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete");
		
        // Without a callback name nothing is reported, but the activity still finishes.
        if (this.callback != null)
        {
        	if (error != null)
        	{
            	FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete, error " + error.getMessage());
        		// `JSONObject.quote` escapes the text, e.g. a message `bad "x"` yields `{ "error":
        		// "bad \"x\"" }`.
        		FenneliaSDKFacebook.onStatus(this.callback, "{ \"error\": " + JSONObject.quote(error.getMessage()) + " }");
        		finish();
        		return;
        	}
        	
        	String postMessage = null;
        	
        	// Method names match case-insensitively, so "Feed" also takes this branch.
        	if (this.method.equalsIgnoreCase("feed")) 
            {
            	// The user clicked the "Post" button
            	String postId = values.getString("post_id");
                // A present `post_id` means the post went through, e.g. id 12_34 gives `{
                // "params": "12_34" }`.
                if (postId != null) 
                	postMessage = "{ \"params\": \"" + postId + "\" }";
            } 
            else if (this.method.equalsIgnoreCase("apprequests"))
            {
            	// The user clicked the "Send" button
                String request = values.getString("request");
                // When `request` is present, every returned value is passed on, URL-encoded,
                // rather than just the request id.
                if (request != null) 
                	postMessage = "{ \"params\": \"" + bundleSetToURLEncoded(values) + "\" }";
            }
            
            // Any other method, or a result missing its expected key, is reported as a cancel.
            if (postMessage == null)
            	postMessage = "{ \"cancel\": true }";
            
        	FenneliaSDKFacebook.log("INFO - DialogActivity.onComplete, postMessage " + postMessage);
        	FenneliaSDKFacebook.onStatus(this.callback, postMessage);
        }
         
        finish();
        return;
	}
    
	
	/**
	 * Builds `key=value` pairs joined by `&`, encoding only the values as UTF-8 from their
	 * `toString`. For example, request=9 and to[0]=5 give `request=9&to[0]=5`. Pair order follows
	 * the bundle's key-set iteration, and an empty bundle gives "".
	 */
	protected String bundleSetToURLEncoded(Bundle values)
	{
		StringBuilder content = new StringBuilder();

		String[] keys = values.keySet().toArray(new String[0]);
		
		for (int i = 0; i < keys.length; i++)
		{
			if (i > 0) content.append("&");
			try
			{
				content.append(keys[i]).append("=").append(URLEncoder.encode(values.get(keys[i]).toString(), "utf-8"));
			}
			catch (UnsupportedEncodingException e) {}
		}

		return content.toString();
	}		
}
