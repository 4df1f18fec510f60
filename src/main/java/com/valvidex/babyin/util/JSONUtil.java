package com.valvidex.babyin.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

public class JSONUtil {
	/**
	 * Serialize an object to a JSON string
	 * @param obj
	 * @return String
	 */
	public static String toJSON(Object obj) {
		if(obj == null)
			return null;
		
			Gson gson = new Gson();
			return gson.toJson(obj);
	}
	
	/**
	 * Parse an object from a string, returning null on failure
	 * @param json
	 * @param type
	 * @return
	 */
	public static <T> T toObject(String json, Class<T> type)
	{
		// Parse errors are swallowed and give null, the same as null input.
		if(json == null) return null;
		try{
			Gson gson = new Gson();
			return gson.fromJson(json, type);
		}catch (Throwable e){

		}
		return null;
		
	}
	
	public static <T> T toObject(String json, Type type)
	{
		if(json == null) return null;
		try{
			Gson gson = new Gson();
			return gson.fromJson(json, type);
		}catch (Throwable e){

		}
		return null;
		
	}
	
	/**
	 * Parse an object from a stream
	 * @param in
	 * @param type
	 * @return
	 */
	public static <T> T toObject(InputStream in, Type type)
	{
		// The stream is neither closed here nor caught on parse errors, unlike the String
		// overloads.
		if(in == null) return null;
			Gson gson = new Gson();
			return gson.fromJson(new InputStreamReader(in), type);
	}
	
	/**
	 * Parse an object from a stream
	 * @param in
	 * @param type
	 * @return
	 */
	public static <T> T toObject(InputStream in, Class<T> type)
	{
		if(in == null) return null;

			Gson gson = new Gson();
			return gson.fromJson(new InputStreamReader(in), type);
	}
	
	/**
	 * Convert an object to another type via its JSON form
	 * @param obj
	 * @param type
	 * @return
	 */
	public static <T> T toObject(Object obj, Class<T> type)
	{
		if(obj == null) return null;
		else
			return toObject(toJSON(obj), type);
	}
	
	/**
	 * Parse an object from a file
	 * @param file
	 * @param type
	 * @return
	 */
	public static <T> T toObject(File file, Class<T> type) throws FileNotFoundException
	{
		if(file == null) return null;

			Gson gson = new Gson();
			FileReader reader = new FileReader(file);
			try {
				return gson.fromJson(reader, type);
			} finally {
				try { reader.close(); } catch (IOException e) { }
			}
	}
	
	/**
	 * Parse an object from bytes
	 * @param bytes
	 * @param type
	 * @return
	 */
	public static <T> T toObject(byte[] bytes, Class<T> type)
	{
		if(bytes == null) return null;

			Gson gson = new Gson();
			// Bytes are decoded with the platform default charset.
			return gson.fromJson(new String(bytes), type);
		
	}
	
}
