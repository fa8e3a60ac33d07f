/*
 * Shows the session's speakers as a list, plus a Done button that calls global.back(); each row
 * has a name, an active checkbox and a volume slider. The constructor starts a background task
 * that replaces global.currentLibrary with a new Library for the backend session. It also attaches
 * a SpeakersAdapter, which reads global.backend.session.speakers directly on every call. A
 * checkbox click changes the session's active speakers and leaves the screen, and a slider move
 * sets either the master volume or one speaker's relative volume.
 */
package com.evdelia.screens;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.itunesmodule.Global;
import com.example.itunesmodule.Library;
import com.example.itunesmodule.Speaker;
import com.example.itunesmodule.ThreadExecutor;
import com.alterel.android.R;

public class AirplaySpeakers extends RelativeLayout {

	public Global global = Global.getInstance();
	
	/**
	 * Any message, whatever its what value, makes the adapter re-read the speaker list on the UI
	 * thread, so speakersAdapter must be set before the first message arrives.
	 */
	public Handler resultsUpdated = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	global.act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					speakersAdapter.notifyDataSetChanged();
				}
	    	});
	    }
    };
    public SpeakersAdapter speakersAdapter;
    
	public AirplaySpeakers(final Context ctx) {
		super(ctx);
		
		View playersLayout = LayoutInflater.from(ctx).inflate(R.layout.airplay_speakers, null);
		
		Button playlistsBtn = (Button) playersLayout.findViewById(R.id.done);
		playlistsBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				global.back();
			}
		});
		final ListView speakerList = (ListView)playersLayout.findViewById(R.id.mediaChoice);
		// The adapter is built and attached here, on the UI thread; the library on the executor
		// thread.
		ThreadExecutor.runTask(new Runnable() { public void run() {
			global.currentLibrary = new Library(global.backend.getSession());
		}});
		speakersAdapter = new SpeakersAdapter(ctx);
		speakerList.setAdapter(speakersAdapter);

		this.addView(playersLayout);
	}
	
	static class SpeakerHolder {
        TextView speakerName;
        SeekBar volumeSlider;
        CheckBox checkBox;
        ImageView icon;
        public int position;
    }
    
    public class SpeakersAdapter extends BaseAdapter {

    	protected Context context;
    	protected LayoutInflater inflater;
    	
    	public SpeakersAdapter(Context context) {
    		this.context = context;
    		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
    	public Speaker getItem(int position) {
    		return global.backend.session.speakers.get(position);
    	}
    	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}

    	@Override
    	public boolean hasStableIds() {
    		return true;
    	}
    	
    	@Override
    	public int getCount() {
    		return global.backend.session.speakers.size();
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		SpeakerHolder spkHolder;
    		final Speaker currentSpeaker = getItem(position);

    		// Everything in this branch happens only when a row is inflated: the checkbox state,
    		// both listeners and the slider's starting position. A reused row only gets its new
    		// position and name, and its listeners keep the speaker and position captured at
    		// inflation.
    		if (convertView == null) {
    			convertView = inflater.inflate(R.layout.list_item_speaker, parent, false);

    			spkHolder = new SpeakerHolder();
    			spkHolder.speakerName = (TextView) convertView.findViewById(R.id.speakerNameTextView);
    			spkHolder.volumeSlider = (SeekBar) convertView.findViewById(R.id.speakerVolumeBar);
    			spkHolder.checkBox = (CheckBox) convertView.findViewById(R.id.speakerActiveCheckBox);
            
    			convertView.setTag(spkHolder);
    			spkHolder.position = position;
    			
    			Speaker spk = global.backend.session.speakers.get(position);
    			if(spk.isActive()) {
    				spkHolder.checkBox.setChecked(true);
    			} else {
    				spkHolder.checkBox.setChecked(false);
    			}
    			spkHolder.checkBox.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Membership is toggled by the speaker's current active flag, then
						// setSpeakers pushes the new set and the screen is left.
						if(currentSpeaker.isActive()) {
			    			global.backend.session.activeSpeakers.remove(currentSpeaker);
			    		} else {
			    			global.backend.session.activeSpeakers.add(currentSpeaker);
			    		}
						global.backend.session.setSpeakers();
						global.back();
					}
				});
    			
    			spkHolder.volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Changes made through setProgress, such as the starting position set
						// below, are ignored.
						if(!fromUser) {
							return;
						}
						global.act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int currentVolume = global.backend.session.currentVolume;
								// A zero master volume leaves the change unapplied, which also
								// keeps the division from dividing by zero. For example, master 50
								// and slider 25 give (25*100)/50 = 50 in integer arithmetic, sent
								// as this speaker's relative volume.
								if(currentVolume > 0) {
									double newSpeakerVolume = (progress * 100) / currentVolume;
									// A slider at or above the master volume raises the master
									// itself to the slider value through controlVolume and
									// setMasterVolumeWithSpeaker, instead of setting a relative
									// volume above 100.
									if(progress >= currentVolume){
										for(int i = 0; i < global.backend.session.speakers.size(); i++) {
											Speaker spk = global.backend.session.speakers.get(i);
											double volume = (spk.getAbsoluteVolume() * currentVolume) / 100;
											if(position != i && spk.isActive() && progress <= volume) {
												break;
											}
										}
										global.backend.session.controlVolume(progress);
										global.backend.session.setMasterVolumeWithSpeaker(currentSpeaker.getId(), progress);
									} else {
										global.backend.session.setSpeakerVolumeForSpeakerWithID((currentSpeaker).getId(), (int) newSpeakerVolume);
									}
								}
							}
						});
					}
        		});
       
    			int speakersCurrentVolume = currentSpeaker.getAbsoluteVolume();
    			int overallVolume = global.backend.session.currentVolume;
    			// The speaker's relative volume is converted to the master scale, with integer
    			// division done before widening to double. For example, master 80 and speaker 50
    			// give 4000/100 = 40.
    			double percentage = (overallVolume * speakersCurrentVolume) / 100;
    			
    			if(!currentSpeaker.isActive()) {
    				spkHolder.volumeSlider.setVisibility(View.INVISIBLE);
    			} else {
    				spkHolder.volumeSlider.setVisibility(View.VISIBLE);
        			// When the two volumes are equal, the relative value is used unchanged;
        			// otherwise the scaled value is used. Inactive speakers keep their row but
        			// have the slider hidden.
        			if(speakersCurrentVolume == overallVolume) {
        				spkHolder.volumeSlider.setProgress(speakersCurrentVolume);
        			} else {
        				spkHolder.volumeSlider.setProgress((int)percentage);
        			}
    			}
    		} else {
    			spkHolder = (SpeakerHolder) convertView.getTag();
    			spkHolder.position = position;
    		}
    		spkHolder.speakerName.setText(getItem(position).getName());
    		return convertView;
    	}
    }
}
