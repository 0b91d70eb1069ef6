/*
 * Loads configuration text either from a classpath resource or from a file path. Both readers copy
 * the bytes into a temporary file marked for deletion at exit, then readFile turns it into a
 * string line by line. Every failure surfaces as FileNotFoundException.
 */
package com.dravivo.instrumentation.monitoring.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class ConfigReader {

	public ConfigReader() {
	}

	/**
	 * Reads a classpath resource through the context class loader; a missing resource or an
	 * IOException becomes FileNotFoundException, which the agent turns into exit code 6.
	 */
	public String readLocale(String filename) throws FileNotFoundException {
		try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename)) {
			if (resourceAsStream == null) {
				// This is an IOException, so the catch below prints it and rethrows one carrying
				// the "Error: File ... not found!" message.
				throw new FileNotFoundException(filename);
			}

			File tempfile = File.createTempFile("mx-tempfile-read-locale", ".tmp");
			try (OutputStream outputStream = new FileOutputStream(tempfile)) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = resourceAsStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}

			tempfile.deleteOnExit();
			return readFile(tempfile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException("Error: File " + filename + " not found!");
		}
	}

	public String read(String fileWithPath) throws FileNotFoundException {
		// A relative path resolves against the JVM working directory; a missing file fails here
		// and is rethrown by the catch with the path in its message.
		try (InputStream fileInputStream = new FileInputStream(fileWithPath)) {

			File tempfile = File.createTempFile("mx-tempfile-read", ".tmp");
			try (OutputStream outputStream = new FileOutputStream(tempfile)) {
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = fileInputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}

			tempfile.deleteOnExit();
			return readFile(tempfile);
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException("Error: File " + fileWithPath + " not found!");
		}
	}

	private String readFile(File file) throws FileNotFoundException {
		try {
			// Scanner decodes with the platform default charset. Every line gets "\n" appended, so
			// "a\r\nb" becomes "a\nb\n" and an empty file gives an empty string.
			Scanner scanner = new Scanner(file);
			StringBuilder result = new StringBuilder("");

			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				result.append(line).append("\n");
			}

			scanner.close();
			return result.toString();
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileNotFoundException("Error: File " + file.getName() + " not able to readLocale!");
		}
	}
}
