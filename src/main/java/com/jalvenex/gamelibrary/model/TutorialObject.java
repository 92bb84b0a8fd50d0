/*
 * Holds a layout value, a title value and a centering flag for one tutorial entry, all changeable
 * through setters.
 */
package com.jalvenex.gamelibrary.model;

public class TutorialObject {
	/**
	 * Boxed, so layout and titleId may be null, unlike center.
	 */
	private Integer layout;
	private Integer titleId;
	private boolean center;
	
	public TutorialObject(Integer layout, Integer titleId, boolean center){
		this.layout = layout;
		this.titleId = titleId;
		this.center = center;
	}
	
	/**
	 * Works like the three-argument constructor with center set to false.
	 */
	public TutorialObject(Integer layout, Integer titleId){
		this.layout = layout;
		this.titleId = titleId;
		this.center = false;
	}

	public Integer getLayout() {
		return layout;
	}

	public void setLayout(Integer layout) {
		this.layout = layout;
	}

	public Integer getTitleId() {
		return titleId;
	}

	public void setTitleId(Integer titleId) {
		this.titleId = titleId;
	}

	public boolean isCenter() {
		return center;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}
}
