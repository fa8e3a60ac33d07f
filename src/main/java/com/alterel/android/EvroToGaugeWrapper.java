/*
 * Builds one slider gauge on a project page from the string attributes of its config node, and
 * sends device commands when the user moves it. The constructor parses the attributes into fields,
 * sizes the bar from either a linked project number or a fixed min and max, attaches touch and
 * seek listeners, and positions the view, rotating it when it is vertical. A push, a release or a
 * drag, depending on gca, ends in executeGaugeAction. That method turns the bar position into
 * commands for each configured target and runs them together through DoAction. setValue and
 * getValue convert between values and bar positions, enter and leave animate visibility on the UI
 * thread, and setSeekBarImages draws the thumb and track from project images.
 */
package com.alterel.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.SeekBar;

import java.util.LinkedList;

import org.w3c.dom.NodeList;

/**
 * Pairs one inflated gauge view with its parsed settings. The view keeps a back reference in
 * gauge.wrapper, and executeGaugeAction may also change other wrappers held in
 * appState.projectGauges.
 */
public class EvroToGaugeWrapper implements iLightComponent {

	/**
	 * x, y, w and h are the configured position and size. flag, image and image_a are indices into
	 * the app's flag and image tables, where -1 means unset; image becomes the thumb and image_a
	 * the track.
	 */
	int x, y, h, w, flag=-1, image=-1, image_a=-1;
	double speed;
	/**
	 * Settings left empty in the config keep Java's default of 0, except the ones initialised to
	 * -1 here. Those use -1 to mean "no target", and executeGaugeAction tests join and
	 * futronixAddress against it.
	 */
	int frames, reverse, entry, horizontalGauge, 
	server, max, min, vihserialjoin=-1, viserialjoin=-1, flip,
	join=-1, rkr, rks, futronixAddress=-1, futronixZone=-1, 
	futronixCurrentScene=-1, futronixGaugeType, futronixParam1, hdlFunctionType, hdlParam1, hdlParam2, hdlParam3;
	/**
	 * gca 1 sends device commands on every drag step, and 0 sends them only on release. minOffset
	 * raises the lower end of the range that setValue maps into.
	 */
	int gca = 0, minOffset, iLightFunction, iLightArea, iLightSceneChannel, iLightFade, iLightLevel, iLightFeedbackOnly, iLightAreaNumber=-1, iLightSceneChannelNumber=-1; 

	int vdt;
	/**
	 * userSliding is true only between the start and the stop of a user drag.
	 */
	boolean userSliding = false, refreshing = false, imageSet=false;
	/**
	 * Zero-based index of the linked project number in appState.numbers, or -1 when the gauge has
	 * no linked number.
	 */
	int vnum = -1;
	String laddress = "", hdlDestinations = "";
	/**
	 * Action lists read from the config node under the tags "a", "pa" and "gesta"; they run on
	 * release, on touch-down and on each drag step in gca mode.
	 */
	LinkedList<EvroToAction> releaseActions, pushActions, pressAndHoldActions;
	EvroToGauge gauge;
	BitmapDrawable clipDrawable, insetDrawable;
	EvroToGaugeWrapper wrapperGauge;
	GlobalVariables appState; 
	/**
	 * Holds the last started runs so that a new touch can stop the previous one before starting
	 * another.
	 */
	DoAction doReleaseAction = null, doPressAction = null;

	/**
	 * The bar position last set by setValue or by the user's finger; touch handling and command
	 * building read it.
	 */
	private int current;
	
	/**
	 * Each attribute arrives as a string, and an empty string keeps the field's default. Order
	 * matters here: flip must be parsed before the number branch, which reads it, and the Rako
	 * branch runs last so that it can replace max, min and current. Listeners and layout are set
	 * after the parsing try, so they are installed even when parsing stops early.
	 */
	public EvroToGaugeWrapper(final Context context, NodeList g, String x, String y, String w, String h, String im, String ima, String fl, String sp, String fra, String rev, String ent, String svj, String svjha, String min, String max, String nu, String hGauge, String flp, String gca, String svr, String rkr, String rks, String la, String j, String mino, String fa, String fz, String fcs, String fgt, String fp1, String hft, String h1, String h2, String h3, String hd, String fef, String fam, String fac, String fbl, String fds, String frl, String iLightAreaNumber, String iLightSceneChannelNumber) {
		// Inflated with no parent; the layout parameters are set at the end of the constructor.
		gauge = (EvroToGauge) LayoutInflater.from(context).inflate(R.layout.evroto_gauge,null);
		// The context must be the GlobalVariables application object; any other context makes this
		// cast throw, and this exception is not caught.
		appState = (GlobalVariables)context;
		gauge.wrapper = this;
		wrapperGauge = this;
		
		// If one of these parses fails, the remaining geometry fields stay at 0 and the bar's max
		// is not set here.
		try {
			this.w = Integer.parseInt(w);
			this.h = Integer.parseInt(h);
			this.x = Integer.parseInt(x);
			this.y = Integer.parseInt(y);
			// Provisional; both branches of the number block below call setMax again.
			gauge.setMax(Integer.parseInt(max));
		} catch(NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		
		try {
			
			releaseActions = appState.getActions(g,"a", 0);
			pushActions = appState.getActions(g,"pa", 0);
			pressAndHoldActions = appState.getActions(g,"gesta", 8);
			
			// A non-empty address enables the FADEDIM text command and needs a server index.
			if(!la.isEmpty()) {
				laddress = la;
				this.server = Integer.parseInt(svr);
			}

			if(!hGauge.isEmpty())
				horizontalGauge = Integer.parseInt(hGauge);
			if(!flp.isEmpty())
				flip = Integer.parseInt(flp);
			// gca is enabled only by the exact string "1"; any other value leaves 0.
			if(gca.equals("1")) this.gca = 1;
			// Entry selects the slide direction used by enter and leave: 0 from below, 1 from
			// above, 2 from the left, 3 from the right, 4 with no animation.
			if(!ent.isEmpty())
				entry = Integer.parseInt(ent);
			else
				entry = 0;
				
			// The config counts joins from 1, and they are stored from 0.
			if(!svj.isEmpty()) 
				viserialjoin = Integer.parseInt(svj) - 1;

			if(!svjha.isEmpty()) 
				vihserialjoin = Integer.parseInt(svjha) - 1;

			// A one-based flag index. The gauge starts hidden when that flag is off; an index out
			// of range throws to the outer catch, which skips all later attributes.
			if(!fl.isEmpty()) {
				flag = Integer.parseInt(fl) - 1;
				if(!appState.flags.get(flag).state) this.gauge.setVisibility(View.INVISIBLE);
			}

			// speed and frames feed the animation duration (distance / frames) * speed * 1500 ms.
			// With the defaults 0.01 and 25 and a gauge at (300, 400), the distance is 500, which
			// gives 300 ms.
			if(!sp.isEmpty()) 
				speed = Double.parseDouble(sp);
			else
				speed = 0.01;

			if(!fra.isEmpty()) 
				frames = Integer.parseInt(fra);
			else
				frames = 25;

			if(!rev.isEmpty()) 
				reverse = Integer.parseInt(rev);

			if(!im.isEmpty()) 
				image = Integer.parseInt(im);

			if(!ima.isEmpty()) 
				image_a = Integer.parseInt(ima);

			if(!mino.isEmpty()) 
				minOffset = Integer.parseInt(mino);
			
			// Stored zero-based, so any configured address makes futronixAddress at least 0, and
			// that enables Futronix commands.
			if(!fa.isEmpty()) {
				try {
					futronixAddress = Integer.parseInt(fa) - 1;
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!fz.isEmpty()) {
				try {
					futronixZone = Integer.parseInt(fz);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			if(!fcs.isEmpty()) {
				try {
					futronixCurrentScene = Integer.parseInt(fcs);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}


			if(!fgt.isEmpty()) {
				try {
					futronixGaugeType = Integer.parseInt(fgt);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			if(!fp1.isEmpty()) {
				try {
					futronixParam1 = Integer.parseInt(fp1);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			// Setting an HDL function also reads the server index. A bad server string is not
			// caught by the inner try here, so it ends all parsing.
			if(!hft.isEmpty()) {
				this.server = Integer.parseInt(svr);
				try {
					hdlFunctionType = Integer.parseInt(hft);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			if(!h1.isEmpty()) {
				try {
					hdlParam1 = Integer.parseInt(h1);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!h2.isEmpty()) {
				try {
					hdlParam2 = Integer.parseInt(h2);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!h3.isEmpty()) {
				try {
					hdlParam3 = Integer.parseInt(h3);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!hd.isEmpty()) {
				hdlDestinations = hd;
			}
			
			// As with HDL, an iLight function also reads the server index outside the inner try.
			if(!fef.isEmpty()) {
				this.server = Integer.parseInt(svr);
				try {
					iLightFunction = Integer.parseInt(fef);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			if(!fam.isEmpty()) {
				try {
					iLightArea = Integer.parseInt(fam);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!fac.isEmpty()) {
				try {
					iLightSceneChannel = Integer.parseInt(fac);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!fbl.isEmpty()) {
				try {
					iLightLevel = Integer.parseInt(fbl);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!fds.isEmpty()) {
				try {
					iLightFade = Integer.parseInt(fds);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			if(!frl.isEmpty()) {
				try {
					iLightFeedbackOnly = Integer.parseInt(frl);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
			
			// These two may be null as well as empty, and both cases keep the -1 default reported
			// by the getters.
			if(iLightAreaNumber != null && !iLightAreaNumber.isEmpty()) {
				try {
					this.iLightAreaNumber = Integer.parseInt(iLightAreaNumber);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}

			if(iLightSceneChannelNumber != null && !iLightSceneChannelNumber.isEmpty()) {
				try {
					this.iLightSceneChannelNumber = Integer.parseInt(iLightSceneChannelNumber);
				} catch(NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}			

			
			// Linked gauge: the range comes from the number, the bar runs from 0 to max - min, and
			// the position is the value minus min. With min 10, max 50 and current 30, the bar max
			// is 40 and the position 20. When flipped, the position is 50 - 30 - 10 = 10, measured
			// from the top.
			if(!nu.isEmpty()) {
				this.vnum = Integer.parseInt(nu) - 1;
				this.max = appState.numbers.get(this.vnum).max.intValue();
				this.min = appState.numbers.get(this.vnum).min.intValue();
				if(flip == 1) {
					gauge.setMax(this.max - this.min);
					setValue((this.max - appState.numbers.get(this.vnum).current.intValue()) - this.min);
				} else {
					gauge.setMax(this.max - this.min);
					setValue(appState.numbers.get(this.vnum).current.intValue() - this.min);
				}
			} else {
				// Unlinked gauge: the bar max is the configured max itself, and current starts at
				// min.
				this.max = Integer.parseInt(max);
				this.min = Integer.parseInt(min);
				this.current = this.min;
				gauge.setMax(this.max);
			}

			// A Rako room replaces the range and the starting position again, even for a linked
			// gauge. A plain join is read only when no Rako room is set.
			if(!rkr.isEmpty()) {
				System.out.println("Rako - Inside If");
				this.rkr = Integer.parseInt(rkr);
				this.server = Integer.parseInt(svr);
				this.rks = Integer.parseInt(rks);
				this.max = Integer.parseInt(max);
				this.min = Integer.parseInt(min);
				this.current = this.min;
				gauge.setMax(this.max);
			} else if(!j.isEmpty()) {
				this.join = Integer.parseInt(j);
				this.server = Integer.parseInt(svr);
			}
			
			
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (IndexOutOfBoundsException ioobe) {
			ioobe.printStackTrace();
		}
		
		// Touch handling: the listener returns false, so the seek bar still receives the touch and
		// dragging works as normal.
		gauge.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					for(int i=0; i<pushActions.size(); i++) {
						// The push actions get the position before this touch moves the bar.
						pushActions.get(i).GaugeValue = wrapperGauge.current;
					}
					if(doPressAction == null)
						doPressAction = new DoAction(pushActions, context);
					else {
						doPressAction.stop();
						doPressAction = new DoAction(pushActions, context);
					}
				} 
				return false;
			}
		});

		SeekBar.OnSeekBarChangeListener osbcl = new SeekBar.OnSeekBarChangeListener() {


			public void onStopTrackingTouch(SeekBar seekBar) {
				userSliding = false;
				// The value the finger left: onProgressChanged may not have had it yet, as a bar
				// built off the UI thread posts its progress callbacks.
				wrapperGauge.current = seekBar.getProgress();

				// In release mode, device commands are sent only here. In gca mode they were
				// already sent during the drag.
				if(wrapperGauge.gca == 0) executeGaugeAction(wrapperGauge.current);
				
				// Each release action receives the final position before the actions are started.
				for(int i=0; i<releaseActions.size(); i++) {
					Log.d("EvroToGauge", "> setting release action gauge value as: " + wrapperGauge.current);
					releaseActions.get(i).GaugeValue = wrapperGauge.current;
				}
				
				if(doReleaseAction == null)
					doReleaseAction = new DoAction(releaseActions, context);
				else {
					doReleaseAction.stop();
					doReleaseAction = new DoAction(releaseActions, context);
				}
				
			}


			public void onStartTrackingTouch(SeekBar arg0) {
				userSliding = true;
			}


			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

				// setValue's own setProgress calls arrive with fromUser false, so feedback that
				// moves the bar does not echo commands back to the devices.
				if(fromUser) {
					Log.d("EvroToGauge", "> setting gauge progress to: " + progress);
					wrapperGauge.current = progress;
										
					if(wrapperGauge.gca == 1) {
							for(int i=0; i<pressAndHoldActions.size(); i++) {
								pressAndHoldActions.get(i).GaugeValue = progress;
							}
							// A new run starts on each drag step, and earlier runs are not
							// stopped.
							new DoAction(pressAndHoldActions, context);
							executeGaugeAction(progress);
					}					
					
				}

			} 
		};

		gauge.setOnSeekBarChangeListener(osbcl);

		// A vertical bar is laid out with width and height swapped and rotated about its centre,
		// then moved by half the difference between them. With w 40 and h 200 it is laid out 200
		// by 40, shifted by 80 forwards, or backwards when flipped, and turned -90 degrees, or 90
		// when flipped.
		if(horizontalGauge != 1) {
			gauge.setPivotX(this.w / 2);
			gauge.setPivotY(this.h / 2);
			if(flip == 1) {
				gauge.setRotation(90);
				gauge.setLayoutParams(new AbsoluteLayout.LayoutParams(this.h, this.w, this.x - ((this.h/2) - (this.w/2)), this.y - ((this.h/2) - (this.w/2))));
			} else {
				gauge.setRotation(-90);
				gauge.setLayoutParams(new AbsoluteLayout.LayoutParams(this.h, this.w, this.x + ((this.h/2) - (this.w/2)), this.y + ((this.h/2) - (this.w/2))));	
			}
		} else {
			// A flipped horizontal bar is turned 180 degrees so that it fills from the other end.
			if(flip == 1)
				gauge.setRotation(180);
			gauge.setLayoutParams(new AbsoluteLayout.LayoutParams(this.w, this.h, this.x, this.y));
		}
		
	}
	
	/**
	 * Records the user's interaction time in seconds and clears the page-timeout flag. It then
	 * builds one command for each configured target from value or from current, and runs them all
	 * in a single DoAction. When nothing is configured, no run is started.
	 */
	public void executeGaugeAction(int value) {

		LinkedList<EvroToAction> globalActions;

		appState.lastUserInteraction = System.currentTimeMillis()/1000;
        appState.pageTimeoutDealtWith = false;

        // The first interaction after night-mode handling sends a type-13 action with the night or
        // day maximum level; clearing the flag afterwards keeps it from repeating.
        if(appState.nightModeDealtWith) {
            globalActions = new LinkedList<EvroToAction>();

            // nightModeFlagID is one-based, and 0 means that no night flag is configured.
            if(appState.nightModeFlagID > 0 && appState.flags.get(appState.nightModeFlagID-1).state) {
                globalActions.add(new EvroToAction(13, String.valueOf(appState.nightModeMaxLevel), "", "", "", "", "", "", 0, -1, " ", 0, 0, 0, 0));
            } else {
                globalActions.add(new EvroToAction(13, String.valueOf(appState.dayModeMaxLevel), "", "", "", "", "", "", 0, -1, " ", 0, 0, 0, 0));
            }

            new DoAction(globalActions, appState.getApplicationContext());

        }

        appState.nightModeDealtWith = false;
		LinkedList<EvroToAction> actions = new LinkedList<EvroToAction>();
		// The gauge's level: the bar position, or with a number the number's new value.
		int newValue = value;
		if(vnum != -1) { 
			// Turns the bar position back into the number's own range. With min 10 and max 50, a
			// position of 5 gives 15 normally and 35 when flipped, the reverse of the mapping
			// used in the constructor and updateBarFill.
			if(wrapperGauge.flip == 1) newValue = wrapperGauge.max - value - wrapperGauge.min;
			else newValue = value + wrapperGauge.min;
			// The number update is sent only when the value differs. The number index is written
			// one-based in four digits, so number index 2 with value 35 gives "N000335".
			if(!(appState.numbers.get(wrapperGauge.vnum).current.floatValue()==newValue))  {
				actions.add(new EvroToAction(2, "N" + String.format("%04d", vnum+1) + newValue, "", "", "","","","",0, -1, "", 0,0,0,0));
			}
		}
		
		if(!laddress.isEmpty()) {
			// The value is written as a float, so 35 becomes "35.0". The line end is the literal
			// text \x0D\x0A, because the backslashes are escaped in the Java string.
			actions.add(new EvroToAction(1, "FADEDIM, " + (float) newValue + ", 1, 0," + wrapperGauge.laddress + "\\x0D\\x0A","",Integer.toString(wrapperGauge.server),"","","","",0,-1,"",0,0,0,0));
		} 
		if(join != -1) {
			// The join is written as four lower-case hex digits followed by current, not newValue;
			// join 26 with current 70 gives "A001a70".
			actions.add(new EvroToAction(1,"A" + String.format("%04x", wrapperGauge.join) + this.current + "\\x0D\\x0A", "", Integer.toString(wrapperGauge.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
		}
		if(wrapperGauge.hdlFunctionType == 1) {
			if(wrapperGauge.hdlDestinations != null && !wrapperGauge.hdlDestinations.isEmpty()) {
				// One HDL command goes to each comma-separated destination. The byte casts keep
				// only the low 8 bits of each value.
				String[] dest = wrapperGauge.hdlDestinations.split(",");
				for(int j=0; j<dest.length; j++) {
					System.out.println("Added HDL Action:" + wrapperGauge.hdlFunctionType);
					actions.add(new EvroToAction(1, appState.createHDLCommand(wrapperGauge.hdlFunctionType, (byte)(wrapperGauge.hdlParam1), (byte)(wrapperGauge.current), (byte)(wrapperGauge.hdlParam3), dest[j]), "", Integer.toString(wrapperGauge.server), "", "", "", "", 0, -1, "", 0, 0, 0, 0));
				}
			}
		}
		// The Rako level command is sent only when a Rako setting above 0 is configured.
		if(rks > 0) {
			System.out.println("Progress:" + this.current);
			actions.add(new EvroToAction(1, appState.createRakoLevelCommand((byte)(this.current), (byte)rkr, (byte)rks),"",Integer.toString(wrapperGauge.server),"", "", "", "", 0, -1, "", 0, 0, 0, 0));
				
		}
		// Type 0 sends this gauge's level to its channel. Other types treat current as a step. The
		// step is added to every type-0 gauge on the same address, server and zone, clamped to
		// that gauge's range, and sent; a channel at 60 with max 100 and a step of 50 gets 100.
		// This gauge is then reset to 0.
		if(wrapperGauge.futronixAddress >= 0) {
			if(wrapperGauge.futronixGaugeType == 0) {
				actions.add(new EvroToAction(1, appState.createFutronixChannelLevelCommand(wrapperGauge.futronixAddress, wrapperGauge.futronixParam1, wrapperGauge.current),"",Integer.toString(wrapperGauge.server),"", "", "", "", 0, -1, "", 0, 0, 0, 0));
			} else { 
				for(int i=0; i<appState.projectGauges.size(); i++) {
					EvroToGaugeWrapper tempGauge = appState.projectGauges.get(i);
					if(tempGauge.futronixAddress == wrapperGauge.futronixAddress && tempGauge.futronixZone == wrapperGauge.futronixParam1 && wrapperGauge.server == tempGauge.server && tempGauge.futronixGaugeType==0) {
						tempGauge.current+= wrapperGauge.current;
						if(tempGauge.current>tempGauge.max) tempGauge.current = tempGauge.max;
						if(tempGauge.current<tempGauge.min) tempGauge.current = tempGauge.min;
						tempGauge.setValue(tempGauge.current);
						actions.add(new EvroToAction(1, appState.createFutronixChannelLevelCommand(wrapperGauge.futronixAddress, wrapperGauge.futronixParam1, tempGauge.current),"",Integer.toString(wrapperGauge.server),"", "", "", "", 0, -1, "", 0, 0, 0, 0));
					}
				}
				this.setValue(0);
			}
        }
		// Feedback-only iLight gauges send nothing. Devices of type 94 get the CAN form of the
		// command, which also takes the server index.
		if((wrapperGauge.iLightFunction > 0) && (iLightFeedbackOnly == 0)) {
			if(appState.devices.get(wrapperGauge.server).type == 94) {
				actions.add(new EvroToAction(1, appState.createiLightCANCommand(wrapperGauge.iLightFunction, wrapperGauge.iLightArea, wrapperGauge.iLightSceneChannel, wrapperGauge.current, wrapperGauge.iLightFade, 0, 0, wrapperGauge.server),"",Integer.toString(wrapperGauge.server),"", "", "", "", 0, -1, "", 0, 0, 0, 0));
			} else {
				actions.add(new EvroToAction(1, appState.createiLightCommand(wrapperGauge.iLightFunction, wrapperGauge.iLightArea, wrapperGauge.iLightSceneChannel, wrapperGauge.current, wrapperGauge.iLightFade),"",Integer.toString(wrapperGauge.server),"", "", "", "", 0, -1, "", 0, 0, 0, 0));
			}
		}
		if(actions.size() > 0) new DoAction(actions, appState);

	}
	
	/**
	 * Rotates a copy of the bitmap by 90 degrees with filtering, and passes null through
	 * unchanged.
	 */
	private Bitmap rotateBitmap(Bitmap bm) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		if(bm != null)
			return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		else
			return null;
	}

	/**
	 * Multiplies by the screen density and rounds, so at density 2.0 a value of 40 becomes 80.
	 */
	public int convertPixelsToDp(int pixels) {
		final float scale = appState.getResources().getDisplayMetrics().density;
		return Math.round(pixels * scale);
	}

	/**
	 * Rebuilds the thumb and track drawables from the project images each time it is called.
	 * Vertical gauges rotate their images and swap width and height to match the rotated layout.
	 * If a configured image has no bitmap, skipThisLoop keeps the current drawables unchanged.
	 */
	public void setSeekBarImages() {
		boolean skipThisLoop = false;
		insetDrawable = null;
		clipDrawable = null;
		
		gauge.setPadding(0, 0, 0, 0);

		if(horizontalGauge != 1) {
			if(this.image!=-1 && this.clipDrawable == null) {

				Bitmap myBitmap = rotateBitmap(appState.images[this.image].useBitmap().getBitmap());
				
				if(myBitmap !=null) {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, h, convertPixelsToDp(w), true);
					clipDrawable = new BitmapDrawable(scaledBitmap);
				} else
					skipThisLoop = true;

			} 
		} else if(this.image!=-1 && this.clipDrawable == null) {

			Bitmap myBitmap = appState.images[this.image].useBitmap().getBitmap();

			if(myBitmap !=null) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, this.w, convertPixelsToDp(this.h), true);
				clipDrawable = new BitmapDrawable(scaledBitmap);
			} else
				skipThisLoop = true;

		} 

		if(horizontalGauge != 1) {
			if(this.image_a!=-1 && insetDrawable == null) {
				Bitmap myBitmap = rotateBitmap(appState.images[image_a].useBitmap().getBitmap());
				if(myBitmap!=null) {
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, h, w, true);
					insetDrawable = new BitmapDrawable(scaledBitmap);
				} else skipThisLoop = true;
			}
		} else if(this.image_a!=-1 && insetDrawable == null) {
			Bitmap myBitmap = appState.images[image_a].useBitmap().getBitmap();
			if(myBitmap!=null) {
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, this.w, this.h, true);
				insetDrawable = new BitmapDrawable(scaledBitmap);
			} else skipThisLoop = true;
		}



		// A negative left inset of one bar length stretches the thumb layer leftwards across the
		// whole bar behind the thumb.
		if(!skipThisLoop) {
			LayerDrawable layerDrawable;
			// A gauge with no thumb image gets a transparent thumb, as a missing track does.
			layerDrawable = new LayerDrawable(new Drawable[] { clipDrawable != null ? clipDrawable : new ColorDrawable(Color.TRANSPARENT) });
			if(horizontalGauge == 1) {
				layerDrawable.setLayerInset(0, -this.w, 0, 0, 0);
				System.out.println("this.clipDrawable: bounds:" + layerDrawable.getBounds());
			} else {
				layerDrawable.setLayerInset(0, -this.h, 0, 0, 0);
			}
			gauge.setThumb(layerDrawable);
			// With no track image, the track is transparent.
			if(insetDrawable != null)
				gauge.setProgressDrawable(new LayerDrawable(new Drawable[] {insetDrawable, new ColorDrawable(Color.TRANSPARENT)}));
			else
				gauge.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
		}


	}



	/**
	 * Runs every action of the linked number with the given value; it needs vnum set, because
	 * get(-1) throws.
	 */
	public void checkNumberActions(double value)
	{
		for(int j=0; j<appState.numbers.get(vnum).numberActions.size(); j++) {
			appState.numbers.get(vnum).numberActions.get(j).doAction(value);
		}
	}
	
	/**
	 * Maps the position through Utils.lerp with a target range that starts at min + minOffset,
	 * then stores the result and moves the bar.
	 */
	public void setValue(int progress) {
		this.current = (int) Utils.lerp(progress, this.min, this.max, this.min + this.minOffset, this.max);
		gauge.setProgress(this.current);
	}
	
	/**
	 * Calls the same lerp with the source and target ranges swapped relative to setValue, so that
	 * it reverses setValue's mapping.
	 */
	public int getValue() {
		return (int) Utils.lerp((float)this.current, ((float)this.min + (float)this.minOffset), (float)this.max, (float)this.min, (float)this.max);
	}
	
	/**
	 * Moves the bar to match the current state. Linked gauges re-read the number and use the
	 * constructor's mapping.
	 */
	public void updateBarFill() {
		if(vnum != -1) { 
			if(flip == 1)
				setValue((this.max - appState.numbers.get(vnum).current.intValue()) - this.min);
			else
				setValue(appState.numbers.get(vnum).current.intValue() - this.min);
		} else {
			// current already holds the bar position, so it is set again as it is.
			if(flip == 1)
				setValue((gauge.getMax() - this.current) - this.min);
			else
				setValue(getValue());
		} 
	}


	/**
	 * Makes the gauge visible on the UI thread and slides it in from just off screen on the side
	 * chosen by entry. An entry outside 0 to 4 does nothing here.
	 */
	public void enter() {

		if(entry == 1) {
			// Starts y + h above the final place, so the gauge enters from the top edge.
			final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0 - this.y - h, Animation.ABSOLUTE,  0);
			animation.setInterpolator(new DecelerateInterpolator(3));
			double l = Math.sqrt(Math.pow((0-this.x), 2.0) + Math.pow((0-this.y), 2.0));
				animation.setDuration((long)((l / frames)*speed*1500));
				appState.activity.runOnUiThread(new Runnable() {

					public void run() {
						gauge.setVisibility(View.VISIBLE);
						gauge.startAnimation(animation);
					}

				});
		} else if(entry == 0) {
			// Starts below the screen height, so the gauge enters from the bottom.
			final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, appState.height+this.y + h, Animation.ABSOLUTE,  0);			
			animation.setInterpolator(new DecelerateInterpolator(3));
			double l = Math.sqrt(Math.pow((0-this.x), 2.0) + Math.pow((0-this.y), 2.0));
				animation.setDuration((long)((l / frames)*speed*1500));
				appState.activity.runOnUiThread(new Runnable() {

					public void run() {
						gauge.setVisibility(View.VISIBLE);
						gauge.startAnimation(animation);
					}

				});
		} else if(entry == 2) {
			// Starts x + w to the left, just past the left edge.
			final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0 - this.w - this.x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  0);			
			animation.setInterpolator(new DecelerateInterpolator(3));
			double l = Math.sqrt(Math.pow((0-this.x), 2.0) + Math.pow((0-this.y), 2.0));
				animation.setDuration((long)((l / frames)*speed*1500));
				appState.activity.runOnUiThread(new Runnable() {

					public void run() {
						gauge.setVisibility(View.VISIBLE);
						gauge.startAnimation(animation);
					}

				});

		} else if(entry == 3) {

			// Starts from the right of the screen width.
			final TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, appState.width+this.w - this.x , Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  0);			
			animation.setInterpolator(new DecelerateInterpolator(3));
			double l = Math.sqrt(Math.pow((0-this.x), 2.0) + Math.pow((0-this.y), 2.0));
				animation.setDuration((long)((l / frames)*speed*1500));
				appState.activity.runOnUiThread(new Runnable() {

					public void run() {
						gauge.setVisibility(View.VISIBLE);
						gauge.startAnimation(animation);
					}

				});
		} else if(entry == 4) {
			appState.activity.runOnUiThread(new Runnable() {

				public void run() {
					gauge.setVisibility(View.VISIBLE);
				}

			});
		}

	}

	/**
	 * Slides the gauge off towards its entry side on the UI thread and hides it when the slide
	 * ends. With reverse 1 the slide lasts 1 ms.
	 */
	public void leave() {

		appState.activity.runOnUiThread(new Runnable() {

			public void run() {

				TranslateAnimation animation = null;

				if(entry == 1) {
					animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  0 - wrapperGauge.y - wrapperGauge.h);
				} else if(entry == 0) {
					animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  appState.height + wrapperGauge.h);
				} else if(entry == 2) {
					animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0 - wrapperGauge.x - wrapperGauge.w, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  0);
				} else if(entry == 3) {
					animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, appState.width - wrapperGauge.x+ wrapperGauge.w, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,  0);
				} 
				// Entry 4 has no animation, nor has an entry outside 0 to 4, so they are handled
				// before animation is used.
				if(entry == 4 || animation == null)
					gauge.setVisibility(View.INVISIBLE);
				else {					
					animation.setInterpolator(new DecelerateInterpolator(3));
					if(reverse == 1)
						animation.setDuration(1l);
					else {
						double l = Math.sqrt(Math.pow((0-wrapperGauge.x), 2.0) + Math.pow((0-wrapperGauge.y), 2.0));
							animation.setDuration((long)((l / wrapperGauge.frames)*wrapperGauge.speed*1500));
					}
					
					// The translation does not change visibility, so a handler hides the gauge
					// once the animation's duration has passed. The handler is created inside this
					// UI-thread runnable, so it posts to the main thread.
					new Handler().postDelayed(new Runnable() {
						public void run () {
							gauge.setVisibility(View.INVISIBLE);
						}
					}, animation.computeDurationHint());
					gauge.startAnimation(animation);
				}

			}

		});

	}


	/**
	 * Builds the images on the caller's thread; refreshDynamicImages posts the same work to the UI
	 * thread instead.
	 */
	public void addImage() {
		setSeekBarImages();
	}

	public void refreshDynamicImages() {
		appState.activity.runOnUiThread(new Runnable() {

			public void run() {
				wrapperGauge.setSeekBarImages();
			}

		});
	}
	
	/**
	 * Return the parsed iLight settings. The two Number getters return -1 when those attributes
	 * were not given.
	 */
	public int getiLightArea(){
		return iLightArea;
	}
	public int getiLightAreaNumber(){
		return iLightAreaNumber;
	}
	public int getiLightSceneChannel(){
		return iLightSceneChannel;
	}
	public int getiLightSceneChannelNumber(){
		return iLightSceneChannelNumber;
	}
	
}
