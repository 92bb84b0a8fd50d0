/*
 * Shows a full-screen dialog listing redeemable codes fetched from the server, and passes taps on
 * a code or on the buy button to the host activity. Once the activity exists, onActivityCreated
 * attaches an empty adapter and calls getCodesList, which sends a request through HttpTask with
 * this fragment as the listener. The task's callbacks swap the progress layout for the content
 * layout. On a codes response, updateCodes either rebuilds the adapter or shows the empty text.
 * The host must be a GameActivity for the request to be built, and it receives clicks through
 * CodesListener.
 */
package com.jalvenex.gamelibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvenex.gamelibrary.connection.controller.HttpTask;
import com.jalvenex.gamelibrary.connection.model.Code;
import com.jalvenex.gamelibrary.connection.model.CodesListRequest;
import com.jalvenex.gamelibrary.connection.model.CodesListResponse;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;

import java.util.ArrayList;
import java.util.LinkedList;

public class CodesFragment extends DialogFragment implements HttpTask.OnTaskListener{

	private String TAG = "GameCodesFragment";
	
	private RelativeLayout codesProgressLayout;
	private RelativeLayout codesLayout;
	private RelativeLayout codesTextLayout;
	private ListView codesListView;
	private CodesAdapter codesListViewAdapter;
	private TextView codesTextView;
	private Button codesBuyButton;
	
	/**
	 * Cast from the host activity in onAttach; both click handlers call through it.
	 */
	private CodesListener codesListener;
    ProgressDialog progressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(getActivity());
        // setStyle has to run before the dialog is created, which is why it is done here rather
        // than in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialogStyle);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Show the dialog full screen.
	    getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().setTitle(R.string.codes_title);
	    
		View view = inflater.inflate(R.layout.fragment_codes, container, false);
		
		codesProgressLayout = (RelativeLayout) view.findViewById(R.id.codesProgressLayout);
		codesLayout = (RelativeLayout) view.findViewById(R.id.codesLayout);
		codesTextLayout = (RelativeLayout) view.findViewById(R.id.codesTextLayout);
		codesTextView = (TextView) view.findViewById(R.id.codesTextView);
		codesBuyButton = (Button) view.findViewById(R.id.codesBuyButton);
		codesBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				codesListener.onBuyCodeClicked();
			}
		});
		
		codesListView = (ListView) view.findViewById(R.id.codes_list);
		codesListView.setItemsCanFocus(false);
		codesListView.setVerticalScrollBarEnabled(true);
		codesListView.setScrollbarFadingEnabled(false);

		codesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each list item is a Code from the adapter, but only its code string goes to the
				// listener.
				Code code = (Code) parent.getItemAtPosition(position);
				codesListener.onCodeClicked(code.getCode());
			}
			
		});

		return view;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		try{
			codesListener = (CodesListener) activity;
		}catch (ClassCastException e) {
        }		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter must exist before getCodesList runs, because the response handler calls
		// updateCodes, which fills this adapter.
		codesListViewAdapter = new CodesAdapter(getActivity());
		codesListView.setAdapter(codesListViewAdapter);
		getCodesList();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	 
	/**
	 * Show the given codes in the list, or the empty text if there are none
	 */
	public void updateCodes(ArrayList<Code> codes) {
		// A null or empty result hides the list and shows the empty-text layout. The adapter is
		// not cleared in this case, so it keeps its earlier contents.
		if (codes == null || codes.isEmpty()) {
			codesListView.setVisibility(View.GONE);
			codesTextLayout.setVisibility(View.VISIBLE);
		}
		else {
			codesTextLayout.setVisibility(View.GONE);
			codesListView.setVisibility(View.VISIBLE);
			// Clearing first makes the list show only this response.
			codesListViewAdapter.clear();
			codesListViewAdapter.notifyDataSetChanged();
			// addCode inserts at the front, so the order is reversed: codes [A, B, C] display as
			// C, B, A. Null entries are skipped, and so are codes the adapter already holds by
			// equals.
			for (Code c : codes) {
				if (c != null && !codesListViewAdapter.contains(c)) {
					codesListViewAdapter.addCode(c);
				}
			}
		}
		codesListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Declare this interface in a class that wants to receive callbacks
	 * when a code or the buy button is clicked
	 *
	 */
	public interface CodesListener {
		public void onCodeClicked(String codeStr);
		public void onBuyCodeClicked();
	}
	 
	public void getCodesList() {
		CodesListRequest codesListRequest = null;
		// With a connected API client the request is keyed by the user profile id; otherwise it is
		// keyed by the phone device id.
		if (((GameActivity) getActivity()).getApiClient() != null
	    		&& ((GameActivity) getActivity()).getApiClient().isConnected()) {
			codesListRequest = new CodesListRequest(
					((GameActivity) getActivity()).getUserProfile().getId());
		}
		else {
			codesListRequest = new CodesListRequest(
					((GameActivity) getActivity()).getGameService().getPhoneDeviceId());
		}
		
		// The task reports back through onTaskCompleted or onTaskError on this fragment.
		new HttpTask(getActivity(), this, null, null).execute(codesListRequest);
	}
	
	@Override
	public void onTaskCompleted(GsonMessage result) {
		// The progress layout is hidden on every completion. A result of any other message type
		// leaves the list as it is.
		codesProgressLayout.setVisibility(View.GONE);
		codesLayout.setVisibility(View.VISIBLE);
		
		if (result instanceof CodesListResponse) {
			CodesListResponse response = (CodesListResponse) result;
			updateCodes(response.getCodesList());
		}
	}
	
	@Override
	public void onTaskError(String msg) {
		// On error, the content layout is revealed in its current state and the message is shown
		// as a long toast.
		codesProgressLayout.setVisibility(View.GONE);
		codesLayout.setVisibility(View.VISIBLE);
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();;
	}
	
	/**
	 * Adapter used to populate the listview with codes
	 *
	 */
	private class CodesAdapter extends BaseAdapter {

		// linked list of codes
		private LinkedList<Code> codes;
		private Context context;
		
		public CodesAdapter(Context context) {
			codes = new LinkedList<Code>();
			this.context = context;
		}
		
		public boolean contains(Code c) {
			return codes.contains(c);
		}
		
		@Override
		public int getCount() {
			return codes.size();
		}
		
		@Override
		public Object getItem(int position) {
			return codes.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever updateCodes reorders the list.
			return position;
		}
		
		public void clear() {
			codes.clear();
		}
		
		public void addCode(Code code) {
			codes.addFirst(code);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is assumed to have the shape built below: a LinearLayout holding a
			// RelativeLayout whose child 0 is the title TextView.
			LinearLayout layout = (LinearLayout) convertView;
			RelativeLayout innerLayout;
			TextView titleText;
			if (layout == null) {
				// code view doesn't exist yet
				layout = new LinearLayout(context);
				innerLayout = new RelativeLayout(context);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// code title
				titleText = new TextView(context);
				titleText.setTextSize(16);
				titleText.setId(1);
				int paddingPixel = 10;
				int paddingPixelLeft = 5;
				float density = context.getResources().getDisplayMetrics().density;
				// The padding values are in dp and are converted to pixels. At density 2.0 this
				// gives 20 px top and bottom and 10 px on the left.
				int paddingDp = (int) (paddingPixel * density);
				int paddingDpLeft = (int) (paddingPixelLeft * density);
				titleText.setPadding(paddingDpLeft, paddingDp, 0, paddingDp);
				RelativeLayout.LayoutParams titleTextParams = 
						new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				titleTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				titleTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				innerLayout.addView(titleText, titleTextParams);
				
				// add the inner layout to main layout
				innerLayout.setLayoutParams(lp);
				layout.addView(innerLayout);
			} else {
				// code view already exists
				innerLayout = (RelativeLayout) layout.getChildAt(0);
				titleText = (TextView) innerLayout.getChildAt(0);
			}
			
			// Each row's text is the title, a dash, then the code string.
			titleText.setText(codes.get(position).getTitle() + " - " + codes.get(position).getCode());
			return layout;
		}
	}    
}
