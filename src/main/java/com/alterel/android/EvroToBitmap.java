/*
 * Loads a project image from the app's files directory and shares one BitmapDrawable among its
 * users by counting them. useBitmap loads the image on the first use, and removeBitmap recycles it
 * when the count drops back to zero, so each use needs a matching removal. loadBitmap decodes a
 * plain image file, or, for a name without an extension, Base64 text that decryptImg turns into
 * image bytes. When a target size is given, it reads the bounds first and then picks a sample
 * size. An out-of-memory error that escapes shows a dialog that restarts the loading activity.
 */
package com.alterel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EvroToBitmap
{
	/**
	 * Static, so every instance shares the value set by the latest constructor. The context must
	 * be the GlobalVariables object, or the cast throws ClassCastException.
	 */
	static GlobalVariables appState;
	int id, w, h, useCount = 0;
	String name;
	BitmapDrawable bitmapDrawable;
	Context context;
	SharedPreferences settings;

	public EvroToBitmap(Context context, int id, int w, int h, String name)
	{
		this.id=id;
		this.w=w;
		this.h=h;
		this.name=name;
		this.context=context;
		System.out.println("CREATED NEW BITMAP");
		settings=PreferenceManager.getDefaultSharedPreferences(context);
		appState=((GlobalVariables)(context));
	}
	public BitmapDrawable useBitmap()
	{
		++useCount;
		// Only the first use loads. If loadBitmap returns null, the drawable holds no bitmap.
		if(useCount==1) bitmapDrawable=new BitmapDrawable(loadBitmap());
		return bitmapDrawable;
	}
	
	public void removeBitmap()
	{
		--useCount;
		if(useCount==0)
		{
			// A load that failed left no bitmap to recycle.
			if(bitmapDrawable.getBitmap() != null) bitmapDrawable.getBitmap().recycle();
			bitmapDrawable=null;
		}
	}
	
	//Load the reusable bitmap - files without an extension are encrypted and get decrypted first.
	
	public Bitmap loadBitmap()
    {
		String extension="";
		int i=name.lastIndexOf('.');
		// Because of i>0, a leading dot such as ".hidden" counts as no extension. "logo.png" gives
		// "png"; "logo" gives "" and goes to the decrypt path.
		if(i>0) extension=name.substring(i+1);
		if(extension.equals(""))
    	try
    	{
    		File file=new File(this.context.getFilesDir()+"/Evroto/"+appState.projectName+"/"+name);
    		// The whole file is read with a single read call into a buffer sized from its length.
    		byte[] buffer=new byte[(int)file.length()];
    		
    		FileInputStream fin=new FileInputStream(file);
    		fin.read(buffer);
    		fin.close();

    		byte[] b=decryptImg(new String(buffer, "UTF-8"));
    		
			// A zero width or height means the image is decoded at full size.
			if(w==0||h==0) return BitmapFactory.decodeByteArray(b, 0, b.length);
			
			BitmapFactory.Options o=new BitmapFactory.Options();
			// This bounds-only pass fills outWidth and outHeight without allocating pixels, and
			// calculateInSampleSize uses them.
			o.inJustDecodeBounds=true;
			o.inPreferredConfig=Bitmap.Config.RGB_565;
			o.inDither=true;
			
       		BitmapFactory.decodeByteArray(b, 0, b.length, o);
						
       		o.inJustDecodeBounds=false;
			o.inSampleSize=appState.calculateInSampleSize(o,w,h);
			
    		// After each out-of-memory error the sample size doubles, so a start of 8 tries 8, 16
    		// and 32. At 64 the loop ends and the method returns null.
    		while(o.inSampleSize<=32)
    		try
			{
				return BitmapFactory.decodeByteArray(b, 0, b.length, o);
			} catch(OutOfMemoryError err) { o.inSampleSize*=2; }
    	}
    	catch(OutOfMemoryError err)
    	{
    		outOfMemoryErr();
    		System.gc();
    	}
    	catch(FileNotFoundException e)
    	{
    		// A missing file gives the built-in generic drawable instead of null.
    		return BitmapFactory.decodeResource(context.getResources(), R.drawable.generic);
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	else
    	try
		{
    		// This path catches only OutOfMemoryError.
    		if(w==0||h==0) return BitmapFactory.decodeFile(context.getFilesDir()+"/Evroto/"+appState.projectName+"/"+name);
    		
			BitmapFactory.Options o=new BitmapFactory.Options();
			o.inJustDecodeBounds=true;
			o.inPreferredConfig=Bitmap.Config.RGB_565;
			o.inDither=true;
										
			BitmapFactory.decodeFile(context.getFilesDir()+"/Evroto/"+appState.projectName+"/"+name, o);
									
			o.inJustDecodeBounds=false;
			o.inSampleSize=appState.calculateInSampleSize(o,w,h);
			
    		while(o.inSampleSize<=32)
    		try
			{
				return BitmapFactory.decodeFile(context.getFilesDir()+"/Evroto/"+appState.projectName+"/"+name, o);
			} catch(OutOfMemoryError err) { o.inSampleSize*=2; }
		}
    	catch(OutOfMemoryError err) 
    	{
    		outOfMemoryErr();
    		System.gc();
    	}

		return null;
    }
	
	public byte[] decryptImg(String s) throws Exception
	{		
	    DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
	    SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	    IvParameterSpec ivSpec = new IvParameterSpec("".getBytes("UTF-8"));

	    Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	    cipher.init(Cipher.DECRYPT_MODE, key,ivSpec);
	    	
	    // The Base64 text is decoded, then decrypted as DES/CBC with PKCS5 padding. Any failure is
	    // thrown to loadBitmap, which catches it as Exception and returns null.
	    return cipher.doFinal(Base64.decode(s, Base64.DEFAULT));
	}
	
	public void outOfMemoryErr()
    {
    	// The dialog is posted to the UI thread, so this method can be called from a loading
    	// thread.
    	appState.activity.runOnUiThread(new Runnable()
		{
    		public void run()
			{
    			AlertDialog.Builder builder = new AlertDialog.Builder(GlobalVariables.context);
    			builder.setTitle("Out Of Memory");
    			builder.setMessage("Unfortunately, your device has run out of memory. Restarting the app may fix this problem. "
    					+ "Otherwise, remove or scale down some of the images in your project.")
    	    	       .setCancelable(false)
    	    	       .setPositiveButton("", new DialogInterface.OnClickListener()
					{
    	    	           public void onClick(DialogInterface dialog, int id)
						{
								dialog.dismiss();
								// The dialog can't be cancelled, so this button is its only exit.
								// It opens OnLoad with the extra "first" and finishes the current
								// activity.
								Intent intent=new Intent(GlobalVariables.context, OnLoad.class);
								intent.putExtra("first", "first");
								appState.activity.startActivity(intent);
								appState.activity.finish();
							}
						});
    	    	AlertDialog alert=builder.create();
    	    	alert.show();
    		}
		});
    }
}
