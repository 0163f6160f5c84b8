/*
 * Builds and shows a native alert dialog on the UI thread from a JSON description. Each button is
 * wired so that a click, when running under Unity, sends a message to a target object and method
 * named in the JSON. The JSON carries the title, the message, an optional cancel button with
 * cancelTarget and cancelFunction, and an otherButtons list whose entries give title, target and
 * function.
 */
package com.fennelia.utilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.fennelia.common.AppHelper;
import com.fennelia.common.Json;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

public class FenneliaUI {
	
	/**
	 * Log tag used by every log call in the class.
	 */
	static final String module = FenneliaUI.class.getName();
	
	/**
	 * 	Shows a native android alert
	 * @param jsonParams Parameters to create and show the alert
	 */
	public static void showAlertDialog(final String jsonParams){

			// The dialog is built and shown on the UI thread, so the caller returns before it
			// appears.
			AppHelper.getActivity().runOnUiThread(new Runnable(){
				
				@Override public void run(){

					try{
					
						Log.v(module, ">>>>>>>>> Params: " + jsonParams);

						// Values are cast to String or List<Map> only when read, so a wrong type
						// fails at that read.
						final Map params = Json.fromJson(jsonParams, Map.class);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(AppHelper.getActivity());
						
						Log.v(module, ">>>>>>>>> 1");
						
						builder.setMessage((String)params.get("message")).setTitle((String)params.get("title"));
						
						// The cancel button is added only when its title key is present.
						if( params.get("cancelButtonTitle") != null ){

							builder.setNegativeButton( (String)params.get("cancelButtonTitle"), new DialogInterface.OnClickListener() {
								
								@Override
			           public void onClick(DialogInterface dialog, int id) {
			         	  Log.i(module, "Clicked Btn " + params.get("cancelButtonTitle"));
			         	  if( AppHelper.isRunningOnUnity() )  UnityPlayer.UnitySendMessage( (String)params.get("cancelTarget"), (String)params.get("cancelFunction"), "" );
			           }
			         });
						}
						
						int aCount = 1;
						// The first entry becomes the positive button and the second the neutral
						// one; later entries only log a warning, so three entries give two
						// buttons.
						for( final Map btn : (List<Map> )params.get("otherButtons") ){
							
							switch( aCount++ ){
							case 1:
								builder.setPositiveButton((String)btn.get("title"), new DialogInterface.OnClickListener() {
									
									@Override
				           public void onClick(DialogInterface dialog, int id) {
				         	  Log.i(module, "Clicked Btn " + btn.get("title"));
		         	  	  if( AppHelper.isRunningOnUnity() )  UnityPlayer.UnitySendMessage( (String)btn.get("target"), (String)btn.get("function"), "" );
				           }
				         });
								break;
								
							case 2:
								builder.setNeutralButton((String)btn.get("title"), new DialogInterface.OnClickListener() {
									
									@Override
				           public void onClick(DialogInterface dialog, int id) {
				         	  Log.i(module, "Btn " + btn.get("title"));
		         	  	  if( AppHelper.isRunningOnUnity() )  UnityPlayer.UnitySendMessage( (String)btn.get("target"), (String)btn.get("function"), "" );
				           }
				         });
								break;
								
							default:
								Log.w(module, "Only to additional buttons supported");
								break;
							}
							
						}
						
						AlertDialog dialog = builder.create();
						
						dialog.show();
					
					} catch (Exception e) {
						Log.v(module, ">>>>>>>>> " + e.getMessage());
					}
				}
			});
		
	}

}
