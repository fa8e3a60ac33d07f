/*
 * Opens a camera and, when it supports face detection, wires its preview into a 250×250
 * SurfaceView held in GlobalVariables. The holder callback starts the preview and detection when
 * the surface appears and releases the camera when it goes away. The face listener times how long
 * a single face stays in view. After more than a second without faces, it plays the first project
 * sound and hands an action carrying that duration to DoAction. All callback work is skipped while
 * appState.globalfaceDetect is false, and the camera, surface and callback live in the shared
 * appState.
 */
package com.alterel.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.LinkedList;

public class SetupCamera {
	String TAG = "Camera";
	/**
	 * True between a successful startPreview in surfaceChanged and the next stop, so a later size
	 * change first stops the running preview.
	 */
	boolean previewing = false;
	SurfaceHolder surfaceHolder;
	/**
	 * Time the current face was first seen; null while no face session is open.
	 */
	Calendar beginDetected;
	/**
	 * Time of the latest callback that reported exactly one face.
	 */
	Calendar lastDetected;
	GlobalVariables appState;
	public SetupCamera(Activity act, Context actCxt, Context appCxt) {
		
		// actCxt must be the GlobalVariables application object. If no camera can be opened,
		// appState.camera stays null and the getParameters call below throws.
		appState = (GlobalVariables)actCxt;
		openFrontFacingCamera();
		
		/*
		 *  Only set up the preview surface if the camera supports face detection
		 */
		if (appState.camera.getParameters().getMaxNumDetectedFaces() != 0)
		{
			appState.faceDetection = true;
			//SurfaceView
			appState.surface = new SurfaceView(GlobalVariables.context);
			AbsoluteLayout.LayoutParams params3 = new AbsoluteLayout.LayoutParams(250, 250, 0, 0);
			appState.surface.setLayoutParams(params3);
			
			// The callback must be built first, since the lines below register
			// appState.mHolderCallback on the surface holder.
			loadCallBack();
			/*
			 * Finish seting up the camera
			 */
			
			act.getWindow().setFormat(PixelFormat.UNKNOWN);
			surfaceHolder = appState.surface.getHolder();
			surfaceHolder.addCallback(appState.mHolderCallback);

		}
		

	}
		
		
		public void loadCallBack()
		{
			appState.mHolderCallback = new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceChanged(SurfaceHolder arg0, int arg1, int width, int height) {
					if(appState.globalfaceDetect)
					{
						// A running preview is torn down before it is restarted, with face
						// detection stopped ahead of the preview.
						if (previewing) {
				    		if(appState.faceDetection)
				    		{
								appState.camera.stopFaceDetection();
				    		}
				    		appState.camera.stopPreview();
				            previewing = false;
				        }
				        if (appState.camera != null){
				        	Camera.Parameters p;
				            p = appState.camera.getParameters();
				            
				            Display display = ((WindowManager)GlobalVariables.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				            // The parameter copy p gets width and height swapped at ROTATION_0 and
				            // ROTATION_180, so a 480×800 surface gives 800×480, while at 90 and
				            // 270 they pass through. The display orientation is turned 90 degrees
				            // at ROTATION_0 and 180 at ROTATION_270.
				            if(display.getRotation() == Surface.ROTATION_0)
				            {
				                p.setPreviewSize(height, width);
				            	appState.camera.setDisplayOrientation(90);

				            }

				            if(display.getRotation() == Surface.ROTATION_90)
				            {
				                p.setPreviewSize(width, height);
				            }

				            if(display.getRotation() ==Surface.ROTATION_180)
				            {
				                p.setPreviewSize(height, width);
				            }

				            if(display.getRotation() == Surface.ROTATION_270)
				            {
				                p.setPreviewSize(width, height);
				               appState.camera.setDisplayOrientation(180);
				            }
				        }
				        
				        if (appState.camera != null){
				        	try {
				                appState.camera.setPreviewDisplay(surfaceHolder);
				                appState.camera.startPreview();
					    		// startFaceDetection needs a running preview, so it comes after
					    		// startPreview.
					    		if(appState.faceDetection)
					    		{
							        appState.camera.startFaceDetection();

					    		}
				                previewing = true;
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				    	}
					}
					 
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder arg0) {
					if(appState.globalfaceDetect)
					{
						// The camera is opened again because surfaceDestroyed releases it and sets
						// it to null.
						openFrontFacingCamera();
						if(appState.faceDetection)
						{
							appState.camera.setFaceDetectionListener(loadFaceListener());
						}
					}

				}
				
				@Override
				public void surfaceDestroyed(SurfaceHolder arg0) {
					if(appState.globalfaceDetect)
					{
						if(appState.faceDetection)
						{
				        	// Detection and preview stop before release, and the field is nulled
				        	// so the released camera is not used again.
				        	appState.camera.stopFaceDetection();
						}
				        appState.camera.stopPreview();
				    	appState.camera.release();
				    	appState.camera = null;
				    	previewing = false;
					}
				}
			};
		

	}
		
		public Camera.FaceDetectionListener loadFaceListener()
		{
			
			return new Camera.FaceDetectionListener() {
				
				@Override
				public void onFaceDetection(Camera.Face[] faces, Camera camera) {
						// Exactly one face opens or extends a session, no face may close it, and
						// two or more faces change nothing; the chime plays only on a session's
						// first single-face callback.
						if(faces.length == 1)
						{
							if(beginDetected == null)
							{
								beginDetected = Calendar.getInstance();
								final MediaPlayer mp = MediaPlayer.create(GlobalVariables.context, R.raw.button1);
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					            	public void onCompletion(MediaPlayer mp) {
					            		mp.release();
					            	}
					            });
								mp.start();
							}
							lastDetected = Calendar.getInstance();
							appState.facesOnScreen = faces.length;
						}
						else if(faces.length == 0)
						{
							if(lastDetected != null)
							{
								Calendar now = Calendar.getInstance();
								double dif = now.getTimeInMillis() - lastDetected.getTimeInMillis();
								double difInSec = dif / 1000;
								// A session closes only after more than a second without a
								// single-face callback. For example, a face first seen at 0 s and
								// last at 4.2 s, with an empty callback at 5.5 s, gives a 1.3 s
								// gap; difSinceBegin is then 5500 ms, passed on as 5.5.
								if(difInSec > 1)
								{
									double difSinceBegin = now.getTimeInMillis() - beginDetected.getTimeInMillis();
									
									
									//play a sound and create an action
									final MediaPlayer mp = MediaPlayer.create(GlobalVariables.context, appState.sounds.get(0).uri);
									mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						            	public void onCompletion(MediaPlayer mp) {
						            		mp.release();
						            	}
						            });
									mp.start();
									
									LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
									// Action type 16 carries the session length in seconds; the
									// remaining arguments are empty strings, -1 and zeros.
									actions.add(new EvroToAction(16, "", "", "", "", "", "", "", difSinceBegin/1000, -1, "", 0, 0, 0, 0));
									new DoAction(actions, appState);
									
									lastDetected = null;
									beginDetected = null;
								}
							}
						}
						
				}
			};
		}
		
	
    
    /**
     * Finds and opens a front-facing camera through reflection on Camera and Camera.CameraInfo,
     * then falls back to Camera.open() if appState.camera is still null. Any reflection error is
     * logged and leads to that fallback.
     */
    private void openFrontFacingCamera() 
    {

        try {
        	Class<?> cameraClass = Class.forName("android.hardware.Camera");
        	//getNumberOfCameras()
			Method getNumberOfCamerasMethod = null;
			if(cameraClass != null)
			{
				getNumberOfCamerasMethod = cameraClass.getMethod("getNumberOfCameras");
			}
        	
        	int numberOfCameras = 0;
        	if(getNumberOfCamerasMethod != null)
        	{
        		numberOfCameras = (Integer) getNumberOfCamerasMethod.invoke(null, (Object[]) null);
        	}

        	//CameraInfo.CAMERA_FACING_FRONT
        	Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");

        	Object cameraInfo=null;
        	
        	if(cameraInfoClass != null)
        	{
        		cameraInfo = cameraInfoClass.newInstance();
        	}

        	Field facingField = null;
        	if(cameraInfo != null)
        	{
        		facingField = cameraInfo.getClass().getField("facing");

        	}
        	
        	
        	//getCameraInfo()
        	
			Method getCameraInfoMethod = 
					cameraClass.getMethod("getCameraInfo", Integer.TYPE, cameraInfoClass);

        	if(getCameraInfoMethod != null && cameraInfoClass != null && facingField != null)
        	{
	        	for (int i = 0; i < numberOfCameras; i++) 
	        	{
        			// getCameraInfo fills the shared cameraInfo object for camera i, whose facing
        			// field is read next.
        			getCameraInfoMethod.invoke(null, i, cameraInfo);
    				int facing = facingField.getInt(cameraInfo);
    				if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
    				{
    		            //Camera.open(id)
    		            //i is the id
    		            try 
    		            {
    		            	Method openMethod = cameraClass.getMethod("open", Integer.TYPE);
    		            	if(openMethod != null)
    		            	{
    		            		appState.camera = (Camera) openMethod.invoke(null, i);
    		            	}
    		            }
    		            catch (RuntimeException e)
    		            {
    		                // An open failure, such as a camera already in use, is logged and the
    		                // loop goes on.
    		                Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
    		            }

    		        }
        		 }
        	}
    	} 
        catch (ClassNotFoundException exception) 
        {
        	Log.e(TAG, "ClassNotFoundException" + exception.getLocalizedMessage());

        } 
        catch (NoSuchMethodException exception) 
        {
        	Log.e(TAG, "NoSuchMethodException" + exception.getLocalizedMessage());

        } 
        catch (NoSuchFieldException exception) 
        {
        	Log.e(TAG, "NoSuchFieldException" + exception.getLocalizedMessage());

        } 
        catch (IllegalAccessException exception) 
        {
        	Log.e(TAG, "IllegalAccessException" + exception.getLocalizedMessage());        
       } catch (InvocationTargetException exception) 
       {
    	   		Log.e(TAG, "InvocationTargetException" + exception.getLocalizedMessage());

      } catch (InstantiationException exception) 
      {
    	  	Log.e(TAG, "InstantiationException" + exception.getLocalizedMessage());
    	  	
      } catch (SecurityException exception) 
      {
    	  	Log.e(TAG, "SecurityException" + exception.getLocalizedMessage());
      }

    //If we didn't successfully open the camera, try this way
	    if(appState.camera == null)
	    {	
	        try 
	    	{
	    			// Camera.open() without an id opens the first back-facing camera and returns
	    			// null when there is none.
	    			appState.camera = Camera.open();
	    	}
	        catch (RuntimeException e)
	        {
	            Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
	        }
	    }
    }
	
}
