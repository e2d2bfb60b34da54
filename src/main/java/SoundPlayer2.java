import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer2 {

	/** the player for sound playback */
	private Player player = null;
	private Player musicPlayer = null;

	/** the current sound being played */
	private int currentSound;

	/** the current volume */
	private int volume;

	/** the volume that has been applied */
	private int appliedVolume;

	/** whether sounds are enabled or not */
	private boolean enabled;

	/** the stream for the sound to be played */
	private InputStream soundStream;

	private byte[] soundData;

	private Object lock;

	/** whether the sound is currently playing */
	private boolean playing;

	/** whether the sound should loop */
	private boolean looping;

	/** whether the last request was for looping music (selects the music volume) */
	boolean isMusic;

	/** bgm kept across stopPlayer while a new sound starts */
	int savedSound;

	/** when set, the next looping playback only records its state instead of becoming the current sound */
	boolean resumePending;

	/**
	 * Playback state.
	 * 	0: current bgm (-1 when none)
	 * 	1: pending marker (-1 when none)
	 * 	2: bgm before the last stop
	 * 	3: last looping sound started
	 */
	int[] soundState = new int[4];

	public static final String MIDI_MIME_TYPE = "audio/midi";
	public static final String WAV_MIME_TYPE = "audio/x-wav";

	GameCanvas canvas;

	public SoundPlayer2(GameCanvas canvas) {

		this.canvas = canvas;

		volume = 100;// 最大声音
		lock = new Object();
		enabled = true;
		playing = false;
		currentSound = -1;
		soundState[0] = -1;
		applyVolume();
	}

	public void reset() {
		// do nothing
	}

	public boolean isPlaying() {
		return playing;
	}

	public void play(int sound, boolean loop) {
		// A sound effect always plays; looping music only when it is not already current.
		if (!loop || currentSound != sound) {
			if (canvas.skipNextSound) {
				canvas.skipNextSound = false;
				return;
			}
			if (canvas.state == 10 && loop && !canvas.optionsOpen) {
				return;
			}
			// 标志45开启时改用固定的bgm
			if (canvas.eventFlags != null
				&& canvas.eventFlags[45] == 1
				&& loop) {
					if(canvas.petManager.nextIndex==1){
						sound = 2;
					}else{
						sound = 7;
					}
			}
			// bgm 开关
			if (canvas.options[0]==0&&loop) {
				soundState[0] = sound;
				return;
			}
			// 音效开关
			if (canvas.options[0]==0&&loop||
				canvas.options[1]==0&&!loop) {
				return;
			}
			isMusic = loop;

			// 已经在播放的音乐，不再重复播没必要
			if (loop && soundState[0] == sound && soundState[1] == -1) {
				// 循环播放，跟当前的播放一致
				return;
			}
			// 保存当前bgm
			savedSound = soundState[0];
			stopPlayer();
			soundState[0] = savedSound;
			try {
				if (loop) {// 播放循环音乐
					soundStream =  GameCanvas.getResource (getClass(), "/Sound/b"+sound+".mid");
					soundState[0] = sound;
					soundState[1] = -1;
					try {
						player = Manager.createPlayer(soundStream, MIDI_MIME_TYPE);
						player.setLoopCount(-1);
					} catch (Exception e) {
						e.printStackTrace();
						soundStream.close();
						return;
					}
				} else {// 播放音效
					if ( sound==0 ||
							sound == 15 ||
							sound == 16 ||
							sound == 17) {
						soundStream =  GameCanvas.getResource (getClass(), "/Sound/m"+sound+".mid");
						if (soundState[0] >= 0) {
							// Marks that bgm should resume after this effect; 70 is the pending
							// marker read elsewhere.
							soundState[1] = 70;
						}
						try {
							player = Manager.createPlayer(soundStream, MIDI_MIME_TYPE);
						} catch (Exception e) {
							e.printStackTrace();
							soundStream.close();
							return;
						}
					}else {
						try {
							soundStream = GameCanvas.getResource (getClass(), "/Sound/m"+sound+".wav");//播放短小的wav
							if (soundState[0] >= 0) {
								soundState[1] = 70;
							}
							player = Manager.createPlayer(soundStream, WAV_MIME_TYPE);
						} catch (Exception e) {
							soundStream.close();
							return;
						}
					}
				}
				// The player is brought to PREFETCHED before start so applyVolume finds a usable
				// VolumeControl.
				switch (player.getState()) {
				case Player.UNREALIZED:
					player.realize();
					player.prefetch();
					break;
				case Player.REALIZED:
					player.prefetch();
					break;
				}
				applyVolume();
				player.start();

				soundStream.close();
				soundStream = null;

				if (resumePending && loop) {
					// 延迟播放，维持播放音效的状态，但播放bgm
					soundState[0] = sound;
					// On a deferred resume the bgm is playing but currentSound stays unchanged, so
					// the next request for it is not skipped.
					soundState[1] = 50;
					resumePending = false;
					return;
				} else {
					currentSound = sound;
					looping = loop;
					if (loop) {
						soundState[3] = sound;
					}

					playing = true;
					synchronized (lock) {
						lock.notify();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// The stream and the player opened above are let go.
				try {
					soundStream.close();
				} catch (Exception e2) {}
				if (player != null) {
					player.close();
					player = null;
				}
				return;
			}
			soundData = null;
		}
	}

	/**
	 * Applies the volume to the player.
	 */
	public void applyVolume() {
		byte vol = isMusic? canvas.options[0] : canvas.options[1];
		if (vol != 0) {
			try {
				int newVolume;
				// Level 5 is full volume; with volume 100 and level 3, the result is 20*3 = 60.
				if (vol == 5) {
					newVolume = volume;
				} else if(volume<5) {
					newVolume = vol <= volume ? vol : volume;
				} else {
					newVolume = (volume/5)*vol;
				}
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(newVolume);
				appliedVolume = newVolume;
			} catch (Exception e) {}
		}
	}

	/**
	 * Closes and nullifies the player.
	 */
	public void stopPlayer() {
		currentSound = -1;
		// soundState[2] keeps the bgm from before this stop even after slot 0 is cleared.
		soundState[2] = soundState[0];
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				player.close();
				player = null;
			}
		} catch (Exception e) {}
		soundState[0] = -1;
	}

}
