/*
 * A dialog that controls two audio streams, music and voice call, and dismisses itself after a
 * 3000 ms delay. It sets each seek bar's range and position from AudioManager. User drags write
 * straight to the matching stream. Hardware volume keys step only the music stream. Every
 * interaction cancels or restarts one delayed message on a Handler, and that message calls
 * dismiss() when it is delivered.
 */
package com.brivanix.game.ui;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.brivanix.game.R;

public class VolumeDialog extends Dialog implements Handler.Callback {

    
    SeekBar musicSeekBar;
    SeekBar voiceSeekBar;
    
    /**
     * Created last in the constructor; show(), the listeners and the key handlers only run after
     * construction, so they always see it set.
     */
    private Handler handler;

    AudioManager audioManager;
    
    public void show() {
        super.show();
        // Removing first leaves one pending dismissal, so each show() restarts the full 3000 ms
        // countdown.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 3000);
    }
  
    public VolumeDialog(Context context) {
        super(context, R.style.dm_alert_dialog_no_dim);
        setContentView(R.layout.set_volume_dialog);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
        musicSeekBar = (SeekBar) findViewById(R.id.seek_bar1);
        voiceSeekBar = (SeekBar) findViewById(R.id.seek_bar2);
        // get max volume
        musicSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        musicSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        voiceSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-arms the dismissal once dragging ends, so the dialog closes 3000 ms after the
                // user lets go.
                handler.sendEmptyMessageDelayed(0, 3000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Cancels the pending dismissal so the dialog stays open for as long as the user
                // is dragging.
                handler.removeMessages(0);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the volume; the setProgress calls in onKeyDown arrive with
                // fromUser false, so they just move the bar.
                if (fromUser) {
                    // Flags 0 asks for no system volume UI, so this dialog is the only feedback
                    // shown.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
        });
        
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.sendEmptyMessageDelayed(0, 3000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeMessages(0);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                }
            }
        });
        
        // process message
        handler = new Handler(this);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            // remove the prior msg in 3s
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0 , 3000);
            // Lowers the music volume by one step and clamps it at 0. At 0 nothing changes, but
            // the key is still consumed and the timer restarted.
            int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currVolume > 0) {
                currVolume--;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
                // Progress is reread from AudioManager rather than taken from currVolume, so the
                // bar shows the level the system actually applied.
                musicSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            return true; 
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // remove the prior msg in 3s
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0 , 3000);
            int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Example: with a max of 15 and a current level of 14, the volume becomes 15; at 15
            // the step is skipped.
            if (currVolume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume+1, 0);
                musicSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
            return true;
        }
        // Keys other than volume keep the dialog's default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the matching key-up as well keeps volume keys from reaching default handling
        // while the dialog has focus.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
            return true; 
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
  
    @Override
    public boolean handleMessage(Message msg) {
        // Any delivered message dismisses the dialog; code 0 is the only one ever sent here.
        dismiss();
        return true;
    }

}
