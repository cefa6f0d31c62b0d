/*
 * Static helpers used across the app. They cover timestamp formatting through one shared
 * formatter, a null-or-empty string test, a colour setting lookup with a fallback key, int-to-hex
 * conversion, SharedPreferences int access that raises LibraryApplication.IS_FIRST_LAUNCH when the
 * value is -1, and copying the database file to external storage.
 */
package com.zenvevia.amp.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils 
{		
   		private static String TAG = "Utils"; 

        /**
         * Shared by both getCalendarString overloads; output uses the default time zone.
         */
        public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        public static String getCalendarString(long d)
        {
                // DateFormat.format takes the boxed long as epoch milliseconds.
                String out = dateFormat.format(d);
                return out;

        }

        public static String getCalendarString(Calendar c)
        {
                if (c == null)
                {
                        // A null Calendar gives the literal text NULL rather than an exception.
                        return "NULL";
                }

                String out = getCalendarString(c.getTimeInMillis());
                return out;

        }
        
        public static boolean isNullOrEmpty(String s)
        {
        	boolean ret = false;
         	// Whitespace-only strings count as non-empty.
         	if(( s == null ) || (s.isEmpty()))     	
         	{
        		ret = true;
        	}
         	return ret;
        }
        
        public static String getItemColor(String _iep, String _default)
        {
        	String ret = LibraryApplication.getAppDomainSetting(_iep);
        	if (ret == null)
        	{
        		// The fallback is a second setting key, not a literal value; the result is null
        		// when neither key is set.
        		ret = LibraryApplication.getAppDomainSetting(_default);
        	}
        	return ret;
        }
        
        /**
         * Negative values are given as unsigned hex, e.g. -1 gives "ffffffff", and there is no
         * zero padding.
         */
        public static String getColorHexFromInt(int i)
        {
        	String hs = Integer.toHexString(i);
        	return hs;
        }
        
        public static int getPrefInt(Context _ctx, String _fileName, String _key, int _default)
		{
        	SharedPreferences settings = _ctx.getSharedPreferences(_fileName,android.content.Context.MODE_PRIVATE);
        	int value = settings.getInt(_key, _default);
        	Log.i("AmpFragTAG", "value="+value);
        	Log.i("AmpFragTAG", "settings.getAll()="+settings.getAll());
        	// With -1 as the default, a missing key counts as a first launch; these methods only
        	// ever set the flag to true.
        	if (value == -1)
        	{
        		LibraryApplication.IS_FIRST_LAUNCH = true;
        	}
        	Log.i("AmpFragTAG", "isf="+LibraryApplication.IS_FIRST_LAUNCH);
			return value;
		}
        
        public static void setPrefInt(Context _ctx, String _fileName, String _key, int _value)
		{
        	SharedPreferences settings = _ctx.getSharedPreferences(_fileName,android.content.Context.MODE_PRIVATE);
        	SharedPreferences.Editor settingsEditor = settings.edit();
        	settingsEditor.putInt(_key, _value);
        	// commit writes synchronously before returning.
        	settingsEditor.commit();
        	if (_value == -1)
        	{
        		LibraryApplication.IS_FIRST_LAUNCH = true;
        	}
        	Log.i("AmpFragTAG", "isf="+LibraryApplication.IS_FIRST_LAUNCH);
		}
		
        // The parameters are ignored; fixed source and backup paths are used.
        public static void copyDBToExternal(String _currentDBPath,String _backupDBPath)
        {
		  String currentDBPath="//data//com.zenvevia.amp.pbn_america/databases//amp";
		  String backupDBPath = "pbn_america_amp";
		  try
		  {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // Nothing is copied unless external storage is writable and the source file exists.
            if (sd.canWrite())
            {
              File currentDB = new File(data, currentDBPath);
              File backupDB = new File(sd, backupDBPath);
              if (currentDB.exists())
              {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies the whole file, src.size bytes from position zero; opening the
                // FileOutputStream has already truncated any earlier backup.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                Log.i(TAG,"xx copyDBToExternal xx="+data.getAbsolutePath());
              }
            }
		  }
		  catch (Exception e)
            {
          	  // Failures are only logged, so the caller gets no signal that the copy failed.
          	  Log.i(TAG,"e="+e);
          	  
            }
					  
		}
               
}
