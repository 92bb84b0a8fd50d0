/*
 * Non-cancellable dialog that shows a game page in a JavaScript-enabled WebView, built from an
 * HtmlViewResource passed in through getInstance. onCreateDialog sets the title and close button
 * from the resource and loads the resource text as a URL with the device and game ids added. The
 * resource and source id are saved with the fragment state and read back when the system recreates
 * it. openViewResource maps an action string to closing, a camera capture, remembering a QR
 * resource, opening another view resource, or queuing an ActionMessageResponse, while
 * onButtonClick queues a MessageResponse.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenex.gamelibrary.camera.CameraIntentHandler;
import com.jalvenex.gamelibrary.connection.model.ActionMessageResponse;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.MessageResponse;
import com.jalvenex.gamelibrary.connection.model.resources.HtmlViewResource;
import com.jalvenex.gamelibrary.connection.model.resources.ViewResource;

public class HtmlDialogFragment extends GameDialogFragment {

	private int layoutId;
	private HtmlViewResource resource;
	private Dialog dialog;
	private Button buttonLeft;
	private Button buttonRight;
	private TextView textView;
	private ImageView imageView;
	private LinearLayout buttonLayout;
	private IntentHandler intentHandler;
	private String sourceId;

	/**
	 * Recreating a fragment needs a public no-argument constructor. The layout gets a default here
	 * and can be swapped with setLayoutId before the dialog is created.
	 */
	public HtmlDialogFragment()
	{
		// default layout
		setLayoutId(R.layout.dialog_html);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// A fragment that the system recreates comes back without its resource, so it is restored.
		if (savedInstanceState != null) {
			resource = (HtmlViewResource) savedInstanceState.getSerializable("resource");
			sourceId = savedInstanceState.getString("sourceId");
		}
		// inflate a Dialog from custom layout
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setContentView(layoutId);
		dialog.setCancelable(false);
		this.dialog = dialog;
		
		// Both the Dialog and the fragment are non-cancellable, so Back and outside taps cannot
		// close it; only the close button or a dismiss path can.
		this.setCancelable(false);

		// set title
		if (resource.getTitle() != null)
		{
			this.dialog.setTitle(resource.getTitle());
			// The font goes on both the layout's dialogTitle view and the window's own title view,
			// and a failure in either lookup is ignored on its own.
			try {
				TextView dt = (TextView) this.dialog.findViewById(R.id.dialogTitle);
				Typeface font = Typeface.createFromAsset(this.dialog.getContext().getAssets(), "cfont.ttf");
				dt.setTypeface(font);	
			} catch (Exception ex) {
			}
		    try {
		    TextView tv = (TextView) this.dialog.findViewById(android.R.id.title);
		    Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "cfont.ttf");
		    tv.setTypeface(font);
		    } catch (Exception ex) {
		    }
        }
		
        final Button btnClose = (Button) dialog.findViewById(R.id.button_close);   
        // The close button takes the resource's left button text; it only dismisses the dialog and
        // sends nothing back.
        btnClose.setText(resource.getButtonLeftText());
        btnClose.setOnClickListener(new View.OnClickListener()
        {
		    @Override
		    public void onClick(View v)
		    {
		       HtmlDialogFragment.this.dialog.dismiss();
		    }
        });   
        
        try {
        	Typeface font = Typeface.createFromAsset(this.dialog.getContext().getAssets(), "cfont.ttf");
        	btnClose.setTypeface(font);
        } catch (Exception ex) {
        	
        }
        
        // Any failure while setting up or loading the WebView is swallowed, so the dialog still
        // opens with its title and close button.
        try {
        
        final WebView wv = (WebView) this.dialog.findViewById(R.id.wvManual);
        wv.setWebChromeClient(new WebChromeClient());
        wv.getSettings().setJavaScriptEnabled(true); 
      
        PackageManager pm = this.dialog.getContext().getPackageManager();
		ApplicationInfo ai = pm.getApplicationInfo(this.dialog.getContext().getPackageName(), PackageManager.GET_META_DATA);
		ai.metaData.getString("com.jalvenex.gamelibrary.GAMEINFO_URL");
       
        // The resource text is the page URL, and the ids are appended with the right separator:
        // "info.html" becomes "info.html?deviceid=D&gameid=G" and "info.html?a=1" becomes
        // "info.html?a=1&deviceid=D&gameid=G", where D and G are GameService.deviceId and gameId.
        String gameInfoUrl = resource.getText();
    	if (gameInfoUrl.contains("?"))
    		gameInfoUrl = gameInfoUrl + '&';
		else
			gameInfoUrl = gameInfoUrl + '?';
    	
    	gameInfoUrl = gameInfoUrl + "deviceid="+GameService.deviceId+"&gameid="+GameService.gameId;
    	
    	final String giurl = "" + gameInfoUrl;
	    	
	    wv.post(new Runnable(){
	    	public void run() {
	    	wv.loadUrl(giurl);
	    }});
	    
        } catch (Exception ex) {
        }
        
		return this.dialog;
	}
	
	/**
	 * The checks run in order, so "close", "camera" and "qrcamera" are matched exactly before the
	 * "#" prefix is tried. Anything unmatched is queued on the game service as an action.
	 */
	private void openViewResource(String action)
	{
		if (action.equals("close"))
		{
			// close dialog
			dismiss();
		}
		else if (action.equals("camera"))
		{
			// call camera intent handler
			intentHandler = new CameraIntentHandler(getActivity(), getGameService(), resource.getId());
			// The result comes back through onActivityResult, matched by the handler's request
			// code, and the dialog stays open until then.
			startActivityForResult(intentHandler.getIntent(), intentHandler.getCode());
		}
		else if (action.equals("qrcamera"))
		{
			// remember qr code resource id
			MapFragment.QId = resource.getId();
			dismiss();
		}
		else if (action.startsWith("#"))
		{
			// create view resource
			String id = action.substring(1);
			// The lookup uses the id after "#". If nothing is found, the action is ignored and the
			// dialog stays open; otherwise the new view gets this dialog's sourceId.
			ViewResource v = (ViewResource)getGameService().getClientState().getResource(id, 3);
			if (v != null) {
				v.create(getActivity(), getGameService(), getFragmentManager(), getSourceId());
			    // dismiss parent
		        dismiss();
			}
		}
		else
		{
			// send message response
			ActionMessageResponse response = new ActionMessageResponse();
			response.setId(resource.getId());
			response.setSourceId(getSourceId());
			response.setAction(action);
			response.setValue(getValue());
			getGameService().addCommand(response);
			dismiss();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a result with the handler's own code is handled, and the dialog closes only if
		// handleIntent reports success. The handler is cleared either way, so a later result
		// cannot reach it.
		if (intentHandler != null && intentHandler.getCode() == requestCode)
		{
			if (intentHandler.handleIntent(resultCode, data))
			{
				// close dialog
				dismiss();
			}
		}
		intentHandler = null;
        super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	public void onClientStateEvent(GbClientState clientState)
	{
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the keys that onCreateDialog reads back.
		outState.putSerializable("resource", resource);
		outState.putString("sourceId", sourceId);
	}
	
	public static HtmlDialogFragment getInstance(HtmlViewResource resource, String sendId)
	{
		// create dialog
		HtmlDialogFragment fragment = new HtmlDialogFragment();
		fragment.setResource(resource);
		fragment.setSourceId(sendId);
		return fragment;
	}
	
	@Override
	public void onGameServiceConnected(GameService gameService) {
	}
	@Override
	public void onGameServiceDisconnected(GameService gameService) {
		
	}
	public HtmlViewResource getResource() {
		return resource;
	}
	public void setResource(HtmlViewResource resource) {
		this.resource = resource;
	}
	
	/**
	 * Always empty; this becomes the value of each ActionMessageResponse from openViewResource.
	 */
	public String getValue() {
		
		return "";
	}
	/**
	 * Unlike openViewResource, this sends the resource's map object id as the source id, not this
	 * fragment's sourceId.
	 */
	public void onButtonClick(int button)
	{
		// send message response
		MessageResponse response = new MessageResponse();
		response.setId(resource.getId());
		response.setSourceId(resource.getMapObjectId());
		response.setResponse(button);
		getGameService().addCommand(response);
		dismiss();
	}
	
	public int getLayoutId() {
		return layoutId;
	}
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}
	public String getSourceId() {
		return sourceId;
	}
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
		
	}
}
