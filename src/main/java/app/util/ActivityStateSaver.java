package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.about.AppPreferences;
import app.io.FileUtils;

public abstract class ActivityStateSaver {

	private static final long MAX_BUNDLE_SIZE = 1000 * 500;
	private static final String DIR_STATE = "activitystate";
	private static final String KEY_STATE_ID = "activityStateId";
	private static final String KEY_STATE_TO_FILE = "activityStateSavedToFile";

	public static Bundle jsonToBundle(String json){
		Bundle bundle = new Bundle();
		try{
			JSONObject jObject = new JSONObject(json);
			for(Iterator iterator = jObject.keys(); iterator.hasNext(); ){
				String key = (String)iterator.next();
				Object value = jObject.get(key);
				if(value instanceof String){
					bundle.putString(key, (String)value);
					continue;
				}
				if(value instanceof Long){
					bundle.putLong(key, (Long)value);
					continue;
				}
				if(value instanceof Integer){
					bundle.putInt(key, (Integer)value);
					continue;
				}
				if(value instanceof Boolean){
					bundle.putBoolean(key, (Boolean)value);
					continue;
				}
				if(value instanceof Short){
					bundle.putShort(key, (Short)value);
					continue;
				}
			}
		}
		catch(JSONException x){
			return null;
		}
		return bundle;
	}

	public static String bundleToJson(Bundle bundle){
		JSONObject jObject = new JSONObject();
		try{
			for(String key : bundle.keySet()){
				jObject.put(key, bundle.get(key));
			}
		}
		catch(JSONException x){
			return null;
		}
		return jObject.toString();
	}

	public static void saveActivityState(Activity activity, Bundle existingState){
		if(!isStateSavingSupported()){
			return;
		}
		int stateId = RandomIds.nextPositiveInt();
		existingState.putInt(KEY_STATE_ID, stateId);
		try{
			Parcel tempParcel = Parcel.obtain();
			tempParcel.writeBundle(existingState);
			if(tempParcel.dataSize() > MAX_BUNDLE_SIZE){
				if(writeStateToFile(activity, tempParcel)){
					existingState.clear();
					existingState.putInt(KEY_STATE_ID, stateId);
					existingState.putBoolean(KEY_STATE_TO_FILE, true);
					AppPreferences.setStateSaved(activity.getClass().getSimpleName(), true);
				}
			}
			tempParcel.recycle();
		}
		catch(Exception x){
		}
	}

	public static boolean restoreActivityState(Activity activity, Bundle existingState){
		if(existingState == null || !isStateSavingSupported()){
			return true;
		}
		if(!existingState.getBoolean(KEY_STATE_TO_FILE))
			return true;
		try{
			Bundle stateFromFile = loadStateFromFile(activity);
			if(stateFromFile != null && existingState.getInt(KEY_STATE_ID) == stateFromFile.getInt(KEY_STATE_ID)){
				existingState.clear();
				existingState.putAll(stateFromFile);
				return true;
			}
		}
		catch(Exception x){
		}
		return false;
	}

	public static void clearSavedState(final Activity activity){
		if(!isStateSavingSupported() || !activity.isFinishing())
			return;
		final String name = activity.getClass().getSimpleName();
		if(!AppPreferences.isStateSaved(name)){
			return;
		}
		try{
			File file = getStateFile(activity);
			if(file != null && file.exists()){
				file.delete();
			}
		}
		catch(Exception ignored){
		}
		AppPreferences.setStateSaved(name, false);
	}

	private static File getStateFile(Activity activity){
		File dir = activity.getDir(DIR_STATE, Context.MODE_PRIVATE);
		if(dir == null || !dir.exists())
			return null;
		return new File(dir, activity.getClass().getSimpleName());
	}

	private static boolean isStateSavingSupported(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	private static Bundle loadStateFromFile(Activity activity){
		File file = getStateFile(activity);
		Bundle bundle = null;
		if(file != null && file.exists()){
			try{
				byte[] array = FileUtils.readAllBytes(file);
				if(array.length > 0)
					bundle = unmarshallBundle(array);
			}
			catch(IOException x){
			}
		}
		return bundle;
	}

	private static boolean writeStateToFile(Activity activity, Parcel parcel){
		File file = getStateFile(activity);
		if(file != null){
			byte[] array = parcel.marshall();
			try{
				FileUtils.writeAllBytes(file, array);
				return true;
			}
			catch(IOException x){
			}
		}
		return false;
	}

	private static Bundle unmarshallBundle(byte[] data){
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		Bundle bundle = null;
		try{
			bundle = parcel.readBundle(ActivityStateSaver.class.getClassLoader());
		}
		catch(IllegalArgumentException | IllegalStateException x){
		}
		parcel.recycle();
		return bundle;
	}

}
