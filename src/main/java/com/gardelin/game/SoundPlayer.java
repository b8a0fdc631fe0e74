/*
 * Wraps one MIDP media Player. play builds the player from a resource and prefetches it, resume
 * starts it, stop pauses it, and release closes it and drops the reference. play must run before
 * resume, and each new play call replaces the player held in the field.
 */
package com.gardelin.game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    private Player player = null;
	
    // 加载声音文件并准备播放
    public final void play(final String path, final boolean loop, final int type) 
	{
		try 
		{
            // 读：声音文件
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            
            // type=1：WAV音效
            if (type == 1) {
				this.player = Manager.createPlayer(resourceAsStream, "audio/x-wav");
            }
            // 否则：MIDI音乐
            else {
                   this.player = Manager.createPlayer(resourceAsStream, "audio/midi");
            }
            
            // loop=true：无限循环，否则只播放一次
            if (loop) {
				// A loop count of -1 repeats forever in the Media API; 1 plays once.
				this.player.setLoopCount(-1);
            } else {
				this.player.setLoopCount(1);
            }
            
            // 播放器随时待命
            this.player.realize();
            // Realizing and prefetching acquire resources ahead of time, so resume only has to
            // start playback.
            this.player.prefetch();
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
		} 
		catch (MediaException ex2) 
		{
			ex2.printStackTrace();
		}
	}
	
	// 暂停
	public final void stop() 
	{
		if (this.player != null) 
		{
            try 
    		{
				this.player.stop();
			} 
    		catch (MediaException ex) 
    		{
				ex.printStackTrace();
			}
        }
    }
	
	// 开始或继续播放
	public final void resume() 
	{
        try 
		{
			// resume relies on play having set the player; a media error is printed, not rethrown.
			this.player.start();
		} 
		catch (MediaException ex) 
		{
			ex.printStackTrace();
		}
    }
	
	// 停止并释放播放器
	public final void release() 
	{
        if (this.player != null) 
		{
                try 
                {
					this.player.stop();
				}
                catch (MediaException ex2) 
				{
					ex2.printStackTrace();
				}
                // close frees the player's resources, and nulling the field makes later stop and
                // release calls skip it.
                this.player.close();
                this.player = null;
        }
    }
}
