/*
 * Offers one helper that reads a whole file into memory as UTF-8 text.
 */
package com.jalvenex.gamelibrary.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

	public static String readFileToString(File file) throws IOException {
		// A missing file throws IOException; malformed bytes become replacement characters.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
