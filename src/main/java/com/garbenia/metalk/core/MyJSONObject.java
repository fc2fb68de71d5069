/*
 * Extends org.json's JSONObject with chainable Put methods, getters that return a default instead
 * of throwing, and conversions between Java maps and objects whose values are JSON-array text.
 * Nested objects and arrays are handled as strings: Get_obj and Get_arr read a value's text and
 * parse it again, and the map builders store arrays as text. It also turns a stored string into a
 * notification sound Uri, falling back to the system default.
 */
package com.garbenia.metalk.core;

import android.net.Uri;
import android.provider.Settings;

import com.garbenia.metalk.core.face.chat.AndroidUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJSONObject extends JSONObject{
	/**
	 * Each value is parsed as array text; keys whose array is empty or unparsable are left out.
	 */
	public Map<String, List<String>> convertToMapStringListString(){
		Iterator<String> it = keys( );
		Map<String, List<String>> map = new HashMap<String, List<String>>( );
		while( it.hasNext( ) ){
			String key = it.next( );
			List<String> arr = Get_arr(key).convertToListString();
			if(arr.size() > 0) map.put(key, arr);
		}
		return map;
	}

	/**
	 * Each list is stored as array text (toString), not as a nested array, and empty lists are
	 * skipped; Get_arr reads that text back.
	 */
	public static MyJSONObject createByMapStringListString(Map<String, List<String>> arr){
		if(arr == null || arr.size()==0) return MyJSONObject.create();
		MyJSONObject tmp=MyJSONObject.create();
		try{
			for (Map.Entry<String, List<String>> entry : arr.entrySet()){
				MyJSONArray arr1 = MyJSONArray.create(entry.getValue());
				if(arr1.length()>0) tmp.Put(entry.getKey(), arr1.toString());
			}
		}catch(Exception ex){}
		return tmp;
	}

	/**
	 * Keeps only the first two elements, filling in "" for any that are missing: ["x"] gives
	 * {"x",""}, and a value that is not an array gives {"",""}.
	 */
	public Map<String, String[]> convertToMapStringStringArray(){
		Iterator<String> it = keys( );
		Map<String, String[]> map = new HashMap<String, String[]>( );
		while( it.hasNext( ) ){
			String key = it.next( );
			MyJSONArray arr1 = Get_arr(key);
			String arr[] = {arr1.Get_str(0), arr1.Get_str(1)};
			map.put(key, arr);
		}
		return map;
	}

	public static MyJSONObject createByMapStringStringArray(Map<String, String[]> arr){
		if(arr == null || arr.size()==0) return MyJSONObject.create();
		MyJSONObject tmp = MyJSONObject.create();
		try{
			for(Map.Entry<String, String[]> entry : arr.entrySet()){
				MyJSONArray arr1 = MyJSONArray.create(entry.getValue());
				if(arr1.length()>0) tmp.Put(entry.getKey(), arr1.toString());
			}
		}catch(Exception ex){}
		return tmp;
	}

	/**
	 * Keys are copied first so that removing them does not disturb the live iterator.
	 */
	public void clear(){
		Iterator<String> it = keys();
		List<String> names = new ArrayList<String>();
		while(it.hasNext( ) ) names.add(it.next());
		try{for(String key : names) remove(key);}catch(Exception ex) {}
	}

	/**
	 * Replaces this object's contents with src's top-level entries; an entry that fails to copy is
	 * skipped.
	 */
	public void create( MyJSONObject src){
		this.clear( );
		Iterator<String> it = src.keys();
		String key;
		while( it.hasNext( ) ){
			key = it.next( );
			try{Put(key, src.get(key));}catch(Exception ex){}
		}
	}

	public MyJSONObject(String json) throws JSONException{
		super(json);
	}

	public MyJSONObject() throws JSONException{
		super();
	}

	public MyJSONObject Put (String name, boolean value){
		try{put(name, value);}catch (Exception e){} return this;
	}

	public MyJSONObject Put (String name, Object value){
		try{put(name, value);}catch (Exception e){} return this;
	}

	/**
	 * The key comes from obj1.toString(); a null obj1 throws and the put is skipped silently.
	 */
	public void Put(Object obj1, Object obj2){
		try{put(obj1.toString(), obj2);}catch(Exception ex){}
	}

	public String Get_str (String name){
		return Get_str(name, "");
	}

	/**
	 * The default comes back for a missing key; getString turns numbers and booleans into their
	 * text.
	 */
	public String Get_str (String name, String default_val){
	try{String str = super.getString(name); if(str != null) default_val = str;}catch (Exception e) {} return default_val;
	}

	public boolean Get_bool (String name, boolean default_val){
		try{return super.getBoolean(name);}catch (Exception e){return default_val;}
	}

	public Boolean Get_bool (String name, Boolean default_val){
		try{return super.getBoolean(name);}catch (Exception e){return default_val;}
	}

	public int Get_int (String name, int default_val){
		try{return super.getInt(name);}catch (Exception e){return default_val;}
	}

	public long Get_long (String name, int default_val){
		try{return super.getLong(name);}catch (Exception e){return default_val;}
	}

	public long Get_long (String name, long default_val){
		try{return super.getLong(name);}catch (Exception e){return default_val;}
	}

	/**
	 * Reads the value as text and parses it again, so a nested object comes back as a new parsed
	 * instance; a missing or non-object value gives an empty object.
	 */
	public MyJSONObject Get_obj (String name){
		try{String dt = super.getString(name); return new MyJSONObject(dt);}catch (Exception e){return MyJSONObject.create();}
	}

	/**
	 * Walks a path of keys: Get_obj("a","b") on {"a":{"b":{"c":1}}} gives {"c":1}. Any missing or
	 * empty step gives an empty object.
	 */
	public MyJSONObject Get_obj(String... names){
		MyJSONObject object = this; MyJSONObject next; for(String name : names){
			next = object.Get_obj(name);
			if(next==null||next.length()==0) return MyJSONObject.create();
			object = next;
		}
		return object;
	}

	public MyJSONArray Get_arr (String name){
		String str = Get_str(name); return MyJSONArray.create(str);
	}

	/**
	 * A missing key makes getString throw, and the system default notification URI is returned.
	 */
	public Uri Get_notif_sound(String name){
		try{
			Uri sound = Uri.parse(super.getString(name));
			if (sound != null) return sound;
		} catch (Exception e){}
		return Settings.System.DEFAULT_NOTIFICATION_URI;
	}

	public String Get_notif_sound_title(String name){
		return AndroidUtilities.getRingtoneTitle(Get_notif_sound(name));
	}

	public String Get_notif_sound_uri(String name){
		Uri uri = Get_notif_sound(name); if(uri==null) return ""; return uri.toString();
	}

	/**
	 * Null or unparsable text gives an empty object.
	 */
	public static MyJSONObject create(String json){
		if(json==null) return MyJSONObject.create();
		try{return new MyJSONObject(json);}
		catch (Exception e){return MyJSONObject.create();}
	}

	public static MyJSONObject create(){
	try{return new MyJSONObject();}
	catch (Exception e){return MyJSONObject.create();}
	}

	/**
	 * Unparsable strings are skipped; the result is null, not an empty list, when the input is
	 * empty or nothing parses.
	 */
	public static List<MyJSONObject> GetJSONObjects(String[] args){
	if(args==null||args.length==0) return null;
	List<MyJSONObject> out_obj = new ArrayList<MyJSONObject>(); for(String arg:args){try{out_obj.add(new MyJSONObject(arg));}catch(Exception ex){}}
	if(out_obj.size()==0) return null; return out_obj;
	}
}
