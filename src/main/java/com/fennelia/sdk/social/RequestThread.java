/*
 * Runs one Graph API request synchronously with the shared FenneliaSDKFacebook session and its
 * access token. It passes the response text to onStatus under the callback name given to the
 * constructor. Started with start(), executeAndWait blocks this thread rather than the caller's.
 */
package com.fennelia.sdk.social;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;

public class RequestThread extends Thread {

	private String graphPath, httpMethod, callback;
	private Bundle parameters;
	
	public RequestThread(String graphPath, Bundle parameters, String httpMethod, String callback){
		super();
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		String data = null;
		
		FenneliaSDKFacebook.log("INFO - RequestThread.run");
		
    	if(FenneliaSDKFacebook.session!=null)
    		FenneliaSDKFacebook.log("INFO - RequestThread.run, session available");
		
		// A null parameter bundle is replaced so the access token can always be added; a caller's
		// bundle is changed in place.
		if(parameters == null)
			parameters = new Bundle();
		
		parameters.putString("access_token", FenneliaSDKFacebook.session.getAccessToken());
		
		try{
			Request request;
			if(parameters != null){
				FenneliaSDKFacebook.log("INFO - RequestThread.run 1");
				// httpMethod must match an HttpMethod constant name such as "GET" or "POST"; any
				// other value makes valueOf throw, which the catch below reports.
				request = new Request(FenneliaSDKFacebook.session, graphPath, parameters, HttpMethod.valueOf(httpMethod));
			}else{
				FenneliaSDKFacebook.log("INFO - RequestThread.run 2 "+FenneliaSDKFacebook.session.isOpened());
				request = new Request(FenneliaSDKFacebook.session, graphPath);
			}
			
			Response response = request.executeAndWait();
			
			// A single graph object takes priority over a list, and both over the error message;
			// if none is present, data stays null and nothing is sent.
			if(response.getGraphObject() != null)
				data = response.getGraphObject().getInnerJSONObject().toString();
			else if(response.getGraphObjectList() != null)
				data = response.getGraphObjectList().getInnerJSONArray().toString();
			else if(response.getError() != null)
				data = response.getError().getErrorMessage();
			
			FenneliaSDKFacebook.log("INFO - RequestThread.run, data = "+data);
				
		}catch (Exception e) {
			FenneliaSDKFacebook.log("ERROR - RequestThread.run, "+e.getMessage());
			e.printStackTrace();
			String msg = e.getMessage() != null ? e.getMessage() : "";
			// On an exception the callback gets the message or an empty string, and data stays
			// null, so the send below does not run.
			FenneliaSDKFacebook.onStatus(callback, msg);
		}
		
		if(data != null && callback != null){
			FenneliaSDKFacebook.log("INFO - RequestThread.run, calling callback with data "+data);
			FenneliaSDKFacebook.onStatus(callback, data);
		}
	}
}
