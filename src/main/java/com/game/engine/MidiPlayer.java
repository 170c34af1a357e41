/*
 * Plays one MIDI resource through an MMAPI Player. loadPlayer builds and realizes a looping player
 * from a classpath resource, play starts it, and stop halts and rewinds it. replace swaps in
 * another resource and restarts playback only if music was playing. The playing flag follows the
 * last play or stop call and decides which path replace takes; errors are printed and otherwise
 * ignored.
 */
package com.game.engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import com.game.device.DeviceConfig;

public final class MidiPlayer
{
    private String resourcePath;
    public Player player;
    public boolean playing;

    /**
     * A loop count of -1 repeats the tune without end. On the listed handset models the player is
     * also prefetched. Any failure is only printed.
     */
    private void loadPlayer(String path)
    {
        try
        {
          this.resourcePath = path;
          InputStream stream = getClass().getResourceAsStream(this.resourcePath);
          this.player = Manager.createPlayer(stream, "audio/midi");
          this.player.realize();
          // handsets that need the player prefetched
          String[] models = { "N73", "KG90N" };
          for (int i = 0; i < models.length; i++)
          {
            if (!DeviceConfig.deviceModel.equals(models[i]))
              continue;
            this.player.prefetch();
          }
          this.player.setLoopCount(-1);
          stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

  public final void play()
  {
    if (this.player == null)
      return;
    try
    {
      this.playing = true;
      this.player.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void stop()
  {
    if (this.player == null)
      return;
    try
    {
      // handsets that need the player deallocated after stopping
      String[] models = { "N6230i", "E2", "E680", "E6", "KG90N" };

      this.playing = false;
      this.player.stop();
      // Rewinding to zero makes the next play start from the beginning.
      this.player.setMediaTime(0L);
      // 100 and 0 are the MMAPI UNREALIZED and CLOSED states; only a player past those states is
      // deallocated, and only on the listed models.
      if ((this.player.getState() != 100) && (this.player.getState() != 0))
        for (int i = 0; i < models.length; i++)
        {
          if (!DeviceConfig.deviceModel.equals(models[i]))
            continue;
          this.player.deallocate();
        }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void replace(String path)
  {
    // While playing, the old player is stopped and closed and the new one started. Otherwise the
    // old one is closed and the new one only loaded, so play must be called to hear it. Exceptions
    // in the playing branch are dropped silently.
    if (this.playing)
      try
      {
        this.player.stop();
        this.player.close();
        this.player = null;
        loadPlayer(path);
        play();
      }
      catch (Exception e)
      {
      }
    else
    {
      if (this.player != null)
        this.player.close();
      loadPlayer(path);
    }
  }
}
