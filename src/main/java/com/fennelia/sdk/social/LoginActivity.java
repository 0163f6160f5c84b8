/*
 * Runs a Facebook session login or permission request for FenneliaSDKFacebook and turns its
 * outcome into one onStatus event. onCreate reads the type, permissions and reauthorize extras. It
 * then requests new permissions, opens the shared static session, or reports success at once if
 * the session is already open. Session state changes reach SessionStatusCallback through the
 * request and through onActivityResult, which forwards the login result to the session. The
 * callback maps them to SUCCESS, CANCEL or ERROR names with a REAUTHORIZE_ or OPEN_ prefix and
 * ends the activity.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

/**
 * Transparent bridge between the native side and the Facebook session login flow. It opens or
 * re-authorizes FenneliaSDKFacebook.session, reports the outcome through onStatus, and then
 * finishes itself.
 */
public class LoginActivity extends Activity {
    
	/**
	 * One callback instance is passed to every request and also registered on the session between
	 * onStart and onStop, so removeCallback finds the same object that addCallback added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback(); 
	/**
	 * Set once from the intent in onCreate; it selects the REAUTHORIZE_ event names in the
	 * callback and in onCancel instead of the OPEN_ ones.
	 */
	private boolean reauthorize = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    	requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
    	Bundle extras = getIntent().getExtras();
        
    	FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate Type: "+extras.getString("type"));
    	    	
    	final String[] permissions_array = getIntent().getStringArrayExtra("permissions");
    	
    	for(int i = 0; i < permissions_array.length; i++)
    	  FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate Permissions: "+permissions_array[i]); 

    	// Arrays.asList gives a fixed-size list backed by the array, passed as-is to both the
    	// permission and the open requests.
    	List<String> permissions = Arrays.asList(permissions_array);
    	   	    	   	
    	final String type = extras.getString("type");
    	    	

    	// Defaults to false when the extra is absent, which sends the flow to the open-or-report
    	// branches below.
    	reauthorize = extras.getBoolean("reauthorize", false);
    	
       	if(FenneliaSDKFacebook.session != null)
    	{
    		FenneliaSDKFacebook.log("INFO - LoginActivity.onCreate, session.isClosed "+FenneliaSDKFacebook.session.isClosed()+", state "+FenneliaSDKFacebook.session.getState());
    		
    		// Re-authorization runs whether or not the session is already open; any type other
    		// than "read", including none, asks for publish permissions.
    		if(reauthorize){
    			try{
    				
    				if("read".equals(type)){    			
    					FenneliaSDKFacebook.session.requestNewReadPermissions(new Session.NewPermissionsRequest(this, permissions).setCallback(statusCallback));
    				}else{
    					FenneliaSDKFacebook.session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, permissions).setCallback(statusCallback));
    				}
    			}catch(FacebookException e){
    				// A failure to start the request is reported at once and ends the activity
    				// here rather than waiting for the status callback.
    				FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_ERROR", e!=null ? e.toString():"null exception");
    				finish();
    			}catch(UnsupportedOperationException e){
    				FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_ERROR", e!=null ? e.toString():"null exception");
    				finish();
    			}    			
    		}else if(!FenneliaSDKFacebook.session.isOpened()){
    			try{
    				
    				// An unknown or missing type falls through to the publish open, the same as
    				// "publish".
    				if("read".equals(type)){    			
    					FenneliaSDKFacebook.session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
    				}else if("publish".equals(type)){
    					FenneliaSDKFacebook.session.openForPublish(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
    				}else{
    					FenneliaSDKFacebook.session.openForPublish(new Session.OpenRequest(this).setPermissions(permissions).setCallback(statusCallback));
    				}
    			}catch(FacebookException e){
    				FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", e!=null ? e.toString():"null exception");
    				finish();
    			}catch(UnsupportedOperationException e){
    				FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", e!=null ? e.toString():"null exception");
    				finish();
    			}    			
    		} else{
    			// The session is already open and no re-authorization was asked, so success is
    			// reported without touching the session.
    			FenneliaSDKFacebook.onStatus("OPEN_SESSION_SUCCESS", "OK");
    			finish();
    		}
    		
    	}else{
    		// With no session, nothing is reported and finish is not called here.
    		FenneliaSDKFacebook.log("INFO - Init function not called!!!");
       	}
    }

    @Override
    public void onStart() {
        super.onStart();
    	
    	// Registering here and removing in onStop limits callback delivery to the time the
    	// activity is started.
    	if(FenneliaSDKFacebook.session != null)
    		FenneliaSDKFacebook.session.addCallback(statusCallback);
    	else
    		FenneliaSDKFacebook.log("INFO - session not initialized!!!");
    }
    
    @Override
    public void onStop() {
        super.onStop();
    	
    	if(FenneliaSDKFacebook.session != null)
    		FenneliaSDKFacebook.session.removeCallback(statusCallback);    		    	
    	else
    		FenneliaSDKFacebook.log("INFO - session not initialized!!!");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {    	
        super.onActivityResult(requestCode, resultCode, data);
        
    	if(FenneliaSDKFacebook.session != null)
    		FenneliaSDKFacebook.session.onActivityResult(this, requestCode, resultCode, data);
    	else
    		FenneliaSDKFacebook.log("INFO - session not initialized!!!");
    }
    
       
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shared session's state in the saved bundle when the activity's instance state
        // is saved.
        Session.saveSession(FenneliaSDKFacebook.session, outState);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { 
      // Back is handled on key release and routed through onBackPressed to onCancel, so it reports
      // a cancel event before finishing.
      if (keyCode == KeyEvent.KEYCODE_BACK) { 
        onBackPressed(); 
        return true; 
      } 
      else 
        return super.onKeyUp(keyCode, event); 
    } 
   
    @Override
    public void onBackPressed(){ 
      onCancel(); 
    }    
    
    public void onCancel(){
      // The event name follows the reauthorize flag from onCreate; for example, with reauthorize
      // true it sends REAUTHORIZE_SESSION_CANCEL with message "OK".
      FenneliaSDKFacebook.onStatus(reauthorize? "REAUTHORIZE_SESSION_CANCEL":"OPEN_SESSION_CANCEL", "OK");
      finish();
    }    

    private class SessionStatusCallback implements Session.StatusCallback {
    	
        @Override
        public void call(Session session, SessionState state, Exception exception) {
        	
        	FenneliaSDKFacebook.log("INFO - SessionStatusCallback, state = "+state);
        	        
        	// Only a FacebookOperationCanceledException marks a user cancel; a null exception
        	// gives false here.
        	Boolean isCancel = exception instanceof FacebookOperationCanceledException;

        	if(reauthorize)
        	{        	
	            // For re-authorization only OPENED_TOKEN_UPDATED counts as success, and the
	            // activity finishes after any call, whatever the state.
	            if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {         	         		            	
	            	FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_SUCCESS","OK");
	            } else if(isCancel){
	            	FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_CANCEL","OK");
	            }else{
	            	FenneliaSDKFacebook.onStatus("REAUTHORIZE_SESSION_ERROR",exception!=null ? exception.toString(): "null exception");
	            }
	            
	            finish();
	            
        	}else{
        	
	            // For an open, only opened or closed states produce an event; intermediate states
	            // such as OPENING leave the activity running until a later call.
	            if (session.isOpened()) {
	            	FenneliaSDKFacebook.onStatus("OPEN_SESSION_SUCCESS","OK");
	            	finish();
	            }else if(session.isClosed()){
	            	// A closed session without a cancel exception is reported as an error, with
	            	// the exception text or "null exception".
	            	if(isCancel)
	            		FenneliaSDKFacebook.onStatus("OPEN_SESSION_CANCEL", "OK");
	            	else
	            		FenneliaSDKFacebook.onStatus("OPEN_SESSION_ERROR", exception!=null ? exception.toString():"null exception");
	            	
	            	finish();
	            }
        	}
            
            FenneliaSDKFacebook.log("INFO - SessionStatusCallback - ok");
        }
    }    
 }
