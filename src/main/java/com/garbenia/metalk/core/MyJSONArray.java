/*
 * Extends org.json's JSONArray with methods that swallow JSON errors and return defaults instead:
 * "", a caller-given int, or an empty array or object. Put returns this, so calls can be chained.
 * Nested arrays and objects are read back as text and parsed again, and the create factories build
 * arrays from JSON text, String[], lists, map keys or integers, giving an empty array on null,
 * empty or unparsable input.
 */
package com.garbenia.metalk.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MyJSONArray extends JSONArray
{
	public MyJSONArray (String json) throws JSONException {
		super(json);
	}

	public MyJSONArray () throws JSONException {
		super();
	}

	public MyJSONArray Put (String val)
	{try{put(val);} catch (Exception e){}return this;}

	public MyJSONArray Put (MyJSONObject val)
	{try{put(val);} catch (Exception e){}return this;}

	/**
	 * In org.json, putting at an index past the end pads the gap with nulls.
	 */
	public MyJSONArray Put(int i, int val) {
		try { put(i, val); } catch (Exception e) {}
		return this;
	}

	public MyJSONArray Put(int i, String val) {
		try { put(i, val); } catch (Exception e) {}
		return this;
	}

	/**
	 * getString turns a number or boolean element into its text; a missing index gives "".
	 */
	public String Get_str (int idx)
	{try{return super.getString(idx);} catch (JSONException e) {return "";}}

	/**
	 * The element is read as text and parsed again; a missing or empty element gives an empty
	 * object, and unparsable text gives one through create.
	 */
	public MyJSONObject Get_jsonobj (int idx)
	{String str = null; try{str = super.getString(idx);} catch (JSONException e) {}
		if(str==null||str.isEmpty()) return MyJSONObject.create(); else return MyJSONObject.create(str);}

	/**
	 * A missing element leaves str null, which create turns into an empty array.
	 */
	public MyJSONArray Get_arr (int idx)
	{String str = null; try{str = super.getString(idx);} catch (JSONException e) {}
		return MyJSONArray.create(str);}

	public int Get_int (int idx, int def)
	{try{return super.getInt(idx);} catch (JSONException e) {return def;}}

	/**
	 * Returns a new array without the elements whose text is a key in hash; the Boolean values are
	 * ignored. Example: ["a","b"] with {a:false} gives ["b"]. With a null or empty hash it returns
	 * this array itself.
	 */
	public MyJSONArray FilterUnique (Map <String, Boolean> hash)
	{if(hash == null || hash.size()==0) return this;
		MyJSONArray arr = MyJSONArray.create(); for(int i=0;i<length();i++) {if(hash.get(Get_str(i))==null) arr.put(Get_str(i));}
		return arr;}

	public List<String> convertToListString ()
	{if (length()==0) return new ArrayList<String>();
		List<String> arr_b=new ArrayList<String>();for(int i=0;i<length();i++){arr_b.add(Get_str(i));}return arr_b;
	}

	public static MyJSONArray create(String json){
		if(json==null||json.isEmpty()) return MyJSONArray.create();
		try{return new MyJSONArray(json);}
		catch (JSONException e){return MyJSONArray.create();}
	}

	public static MyJSONArray create(){
		try{return new MyJSONArray();}
		catch (JSONException e){return MyJSONArray.create();}
	}

	/**
	 * Null and empty entries are skipped but later entries keep their index, so the gaps become
	 * nulls: {"x",null,"z"} gives ["x",null,"z"], while {"x",""} gives ["x"].
	 */
	public static MyJSONArray create(String array[]){
		if(array==null) return MyJSONArray.create();
		if(array.length==0)return MyJSONArray.create();
		MyJSONArray arr=MyJSONArray.create();
		if(arr==null) return MyJSONArray.create();
		for(int idx=0;idx<array.length;idx++) if(array[idx]!=null&&!array[idx].isEmpty()) arr.Put(idx, array[idx]);
		return arr;
	}

	public static MyJSONArray create(List<String> arr_f){
	if(arr_f==null|| arr_f.size()==0) return MyJSONArray.create();	try {
		MyJSONArray arr=new MyJSONArray(); for (String s:arr_f) arr.put(s); return arr;
	} catch (Exception e) {return MyJSONArray.create();}
	}

	/**
	 * Only the keys are copied, in the map's iteration order.
	 */
	public static MyJSONArray create(Map<String,Boolean> hash) {
		if(hash == null || hash.size()==0) return MyJSONArray.create();
		MyJSONArray arr=MyJSONArray.create();
		for (Map.Entry<String, Boolean> entry : hash.entrySet()) arr.put(entry.getKey());
		return arr;
	}

	public static MyJSONArray create(Integer... data) {
		MyJSONArray array = MyJSONArray.create();
		if(data==null||data.length==0) return array; if(array==null) return MyJSONArray.create();
		for(Integer item:data) array.put(item);
		return array;
	}
}
