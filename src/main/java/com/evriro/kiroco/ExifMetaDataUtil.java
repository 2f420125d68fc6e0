package com.evriro.kiroco;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class ExifMetaDataUtil {

	//Landscape Video Set
	public static int ORIENTATION_LANDSCAPE = 1;
	//Portrait Video Set
	public static int ORIENTATION_PORTRAIT = 2;
	
	private EsdacLogging el;
	
	public static int getOrientation(String filename) throws IOException
	{
		//Returns an integer value for whether the file is set to landscape or portrait mode
		int actualOrinetation = getExifMetaDataInt(filename, ExifInterface.TAG_ORIENTATION);
		int orientation;
			
		 switch(actualOrinetation) 
		 {
		 	//Normal Landscape Mode
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_ROTATE_180: //180 degrees rotation of landscape mode still landscape mode
				orientation = ORIENTATION_LANDSCAPE;
				break;
			//Portraite Mode
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_ROTATE_270: //270 degrees rotation is just rotation in opposite direction
				orientation = ORIENTATION_PORTRAIT;
				break;
			//Unknown Set Default as Landscape view
			case ExifInterface.ORIENTATION_UNDEFINED:
				orientation = ORIENTATION_LANDSCAPE;
				break;
			default:
				orientation = ORIENTATION_LANDSCAPE;
		 }
		 
		 return orientation;
	}
	
	/**
	* Sets a string value of exif metadata and saves it to the file
	*
	* @param filename filename of target file resource which to write data
	* @param tag exif tag that identifies meta data
	* @param data data for the specified exif tag.
	* */
	public static void setExifMetaData(String filename, String tag, String data){
		try {
		ExifInterface exif = new ExifInterface(filename);
		exif.setAttribute(tag,data);
		//Save the modifications to the file.
		exif.saveAttributes();
		}catch(IOException e) {
		Log.e("Exception Setting Meta Data", e.toString());
		}
	}
	
	/**
	* Returns a string value of exif metadata
	*
	* @param filename filename of target file resource which to read data
	* @param tag exif tag that identifies meta data
	* @return data for the specified exif tag.
	* */
	public static String getExifMetaData(String filename, String tag) {
		String attribute = null;
		try {
			ExifInterface exif = new ExifInterface(filename);
			attribute= getTagString(tag, exif);
		} catch(IOException e) {
			Log.e("Exception Retreiving Meta Data", e.toString());
		}
	
		return attribute;
	}
	
	/*Returns true value rather than the raw value*/
	 public static int getTrueValue(int original){
		 
		 int value = -1;
		 switch(original) {
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_ROTATE_180:
				value = ExifInterface.ORIENTATION_NORMAL;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_ROTATE_270:
				value = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			default:
				//Default value of -1 for failure.
				break;
		 }
		 return value;
	 }
	
	/**
	* Returns an int value of exif metadata
	*
	* @param filename filename of target file resource which to read data
	* @param tag exif tag that identifies meta data
	* @return data for the specified exif tag.
	* */
	public static int getExifMetaDataInt(String filename, String tag) {
		int tagInt =-1;
		try {
			ExifInterface exif = new ExifInterface(filename);
			tagInt= getTagInt(tag, exif);
		} catch(IOException e) {
			Log.e("Exception Retreiving Meta Data", e.toString());
			
		}
	
		return tagInt;
	}
	
	/**
	* Formats exif information as a string for debug display.
	*
	* @param exif Exif info retreived via Android exif library
	* @return Formatted exif data
	* */
	public static String ShowExif(ExifInterface exif) {
		String myAttribute="--------------------------Exif information ---\n";
		
		myAttribute += "DateTime: " + getTagString(ExifInterface.TAG_DATETIME, exif) +
			"\n";
		myAttribute += "Flash: " + getTagString(ExifInterface.TAG_FLASH, exif) + "\n";
		myAttribute += "GPS Lat: " +
		getTagString(ExifInterface.TAG_GPS_LATITUDE, exif) + "\n";
		myAttribute += "GPS Lat Ref: " + getTagString(ExifInterface.TAG_GPS_LATITUDE_REF,
		exif) + "\n";
		myAttribute += "GPS Lng: " + getTagString(ExifInterface.TAG_GPS_LONGITUDE,
		exif) + "\n";
		myAttribute += "GPS Lng Ref: " +
		getTagString(ExifInterface.TAG_GPS_LONGITUDE_REF, exif) + "\n";
		myAttribute += "Width: " + getTagString(ExifInterface.TAG_IMAGE_WIDTH, exif) +
		"\n";
		myAttribute += "Height: " +
		getTagString(ExifInterface.TAG_IMAGE_LENGTH, exif) + "\n";
		myAttribute += "Make: " + getTagString(ExifInterface.TAG_MAKE, exif) + "\n";
		myAttribute += "Model: " + getTagString(ExifInterface.TAG_MODEL, exif) + "\n";
		myAttribute += "Orientation: " +
		getTagString(ExifInterface.TAG_ORIENTATION, exif) + "\n";
		myAttribute += "White Balance: " +
		getTagString(ExifInterface.TAG_WHITE_BALANCE, exif) + "\n";
		myAttribute += "--------------------------";
		return myAttribute;
	}
	private static String getTagString(String tag, ExifInterface exif) {
		return exif.getAttribute(tag);
	}
	
	private static int getTagInt(String tag, ExifInterface exif) {
		return exif.getAttributeInt(tag, -1);
	}
}
