/*
 * A Sound tied to a file name, whose equality depends on that name alone.
 */
package com.jalvenex.gamelibrary.model;

public class FileSound extends Sound {
	private String filename;

	public FileSound(String filename, int soundId) {
		super(soundId);
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	@Override
	public boolean equals(Object object){
		boolean result = false;
		if(object instanceof FileSound){
			FileSound sound = (FileSound) object;
			String filename = sound.getFilename();
			if(filename != null && this.filename != null){
				result = filename.equals(this.filename);
			}
		}
		return result;
	}
}
