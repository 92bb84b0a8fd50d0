/*
 * Plays a video file in a VideoView with standard media controls. The file reaches the fragment
 * through its arguments; onCreateView reads it back, and onStart sets the URI, attaches a
 * MediaController and starts playback each time the fragment starts.
 */
package com.jalvenex.gamelibrary;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

public class QuestVideoFragment extends Fragment 
{
	private VideoView videoView;
	private File videoFile;

	/**
	 * The file goes in the arguments, so a fragment that the system recreates still has it.
	 */
	public static QuestVideoFragment getInstance(File videoFile)
	{
		QuestVideoFragment fragment = new QuestVideoFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("videoFile", videoFile);
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		videoView = (VideoView)inflater.inflate(R.layout.fragment_quest_video, container, false);
		// The file is read from the arguments each time the view is made, replacing any value
		// given earlier through setVideoFile.
		videoFile = (File) getArguments().getSerializable("videoFile");
		
		return videoView;
	}
	
	@Override
	public void onStart()
	{
		videoView.setVideoURI(Uri.fromFile(videoFile));
		
		// The controller is anchored to the video view so its buttons show over the video.
		MediaController mediaController = new MediaController(getActivity());
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
		
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
		videoView.start();
		
		super.onStart();
	}
	
	public File getVideoFile()
	{
		return videoFile;
	}
	
	public void setVideoFile(File videoFile)
	{
		this.videoFile = videoFile;
	}

}
