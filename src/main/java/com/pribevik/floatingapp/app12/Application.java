/*
 * Turns the camera flash into a torch with an on/off button. `getView` opens the camera into a
 * static field shared by every instance, attaches a preview surface, sets the flash to torch mode
 * and starts the preview. The button's listener then moves between torch-with-preview and
 * flash-off-without-preview. `destroy` releases the camera and clears the field, and only then can
 * a later `getView` open it again. While the field is set, `getView` returns null. Any camera
 * failure disables the button.
 */
package com.pribevik.floatingapp.app12;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;

public class Application extends AbstractApplication {
	/**
	 * Null means no instance holds the camera; set in `getView`, cleared in `destroy`.
	 */
	private static Camera camera = null;
	
	@Override
	public int getID() {
		return 12;
	}
	
	@Override
	public String getInternal() {
		return "flashlight";
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_flash;
	}

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_flashlight);
	}
	
	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(170, 80, false);
	}
	

	@Override
	public View getView(final Context ctx) {
		// only one window may hold the camera at a time
		if (camera != null) {
			return null;
		}
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.app11_flashlight, null);
		
		final Button powerButton = (Button) v.findViewById(R.id.app11_powerButton);
		
		try {
			// If `Camera.open` throws, for example because the camera is busy, the field stays
			// unset and the outer catch disables the button.
			camera = Camera.open();
			
			if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				// On devices without flash hardware the camera is still opened and kept, but the
				// button can never be pressed.
				powerButton.setEnabled(false);
			}
			
			try {
				SurfaceHolder sh = ((SurfaceView) v.findViewById(R.id.app11_surface)).getHolder();
				
				sh.addCallback(new SurfaceHolder.Callback() {
					@Override
					public void surfaceDestroyed(SurfaceHolder h) {		}
					@Override
					public void surfaceCreated(SurfaceHolder h) {	}
					@Override
					public void surfaceChanged(SurfaceHolder h, int a, int b, int c) {	}
			    });
				
				// The torch is lit by setting the mode and starting the preview; the off branch
				// below undoes both steps.
				camera.setPreviewDisplay(sh);
				Camera.Parameters p = camera.getParameters();
	
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(p);
				camera.startPreview();
			} catch (Exception e) { }
			
			powerButton.setOnClickListener(new View.OnClickListener() {
				// Starts as the view left the torch; a failed switch-on above leaves it off.
				private boolean torchOn = Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
				
				@Override
				public void onClick(View clickedView) {
					try {						
						if (!torchOn) {
							// The surface and callback are attached again before restarting the
							// preview, mirroring the initial setup.
							SurfaceHolder sh = ((SurfaceView) v.findViewById(R.id.app11_surface)).getHolder();
							
							sh.addCallback(new SurfaceHolder.Callback() {
								@Override
								public void surfaceDestroyed(SurfaceHolder h) {		}
								@Override
								public void surfaceCreated(SurfaceHolder h) {	}
								@Override
								public void surfaceChanged(SurfaceHolder h, int a, int b, int c) {	}
						    });
							
							camera.setPreviewDisplay(sh);
							Camera.Parameters p = camera.getParameters();
				
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							camera.setParameters(p);
							camera.startPreview();
						} else {
							Camera.Parameters p = camera.getParameters();
				
							p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							camera.setParameters(p);
							
							camera.stopPreview();
						}
						
						// The flag flips only after every camera call succeeded; an exception
						// skips the flip and disables the button instead.
						torchOn = !torchOn;
						
					} catch (Exception e) {
						powerButton.setEnabled(false);
					}
				}
			});
		} catch (Exception e) {
			powerButton.setEnabled(false);
		}
			
		return v;
	}

	@Override
	public void destroy() {
		try {
			// If the camera is null, `release` throws; the catch swallows that and the field stays
			// null.
			camera.release();
			camera = null;
		} catch (Exception e) { }
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		return new WindowMenu(ctx, this);
	}
}
