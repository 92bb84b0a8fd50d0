package com.jalvenex.gamelibrary;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class QuestImageFragment extends Fragment {
	
	private File imageFile;
	private ImageView imageView;
	
	/**
	 * The file goes in the arguments bundle, so a fragment rebuilt by the system still has it.
	 */
	public static QuestImageFragment getInstance(File imageFile) {
		QuestImageFragment f = new QuestImageFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("imageFile", imageFile);
		f.setArguments(arguments);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		imageView = (ImageView) inflater.inflate(R.layout.fragment_quest_image, container, false);
		imageFile = (File) getArguments().getSerializable("imageFile");
		return imageView;
	}
	
	@Override
	public void onStart() {
		// The image is set at every start, after the view from onCreateView exists.
		imageView.setImageURI(Uri.fromFile(imageFile));
		super.onStart();		
	}

	/**
	 * @return the imageFile
	 */
	public File getImageFile() {
		return imageFile;
	}

	/**
	 * @param imageFile the imageFile to set
	 */
	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

}
