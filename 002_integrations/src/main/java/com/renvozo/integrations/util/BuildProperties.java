/*
 * Reads a build version and name once, at class initialization, from a classpath properties file
 * and serves them through static getters. If the file is missing or cannot be read, both stay
 * null.
 */
package com.renvozo.integrations.util;

import java.io.InputStream;
import java.util.Properties;

public final class BuildProperties {
	private static String version = null;
	private static String name = null;

	static {
		initiateProperties();
	}
	
	private BuildProperties(){
	
	}

	private static void initiateProperties(){
		final InputStream in = getInputStream();
		if(in != null){
			try{
				final Properties p = new Properties();
				
				p.load(in);
				
				version = p.getProperty("build.version");
				name = p.getProperty("build.name");
			}catch(final Exception e){}
			finally{
				// This is in finally, so the stream is closed even when load throws.
				close(in);
			}
		}
	}
	
	private static void close(final InputStream in){
		try{
			in.close();
		}catch(Exception e){}
	}
	
	private static InputStream getInputStream(){
		try{
			// Returns null when the resource is absent.
			return BuildProperties.class.getClassLoader().getResourceAsStream("META-INF/build-info.properties");
		}catch(final Exception ex){

		}
		
		return null;
	}
	
	public static String getVersion() {
		return version;
	}

	public static String getName() {
		return name;
	}
}
