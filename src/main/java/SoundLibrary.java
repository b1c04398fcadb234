/*
 * Builds the game's sound clips from audio files under an "au/" folder beside the applet's base
 * URL and keeps them in static fields. loadSounds must run after AppletState.baseUrl is set and
 * before these fields are passed to playSound. Each clip gets its own URL array. Most arrays hold
 * one file; wood and coins hold three variants each. The load ends by enabling or disabling
 * AudioManager, and the mute methods read and write that same enabled flag, with the sense
 * inverted.
 */
import java.net.MalformedURLException;
import java.net.URL;

// Platform-specific sound library wrapper
public class SoundLibrary
{
	/**
	 * Each path is appended to the base URL's text with no separator added, so the base string
	 * must already end where the relative path begins.
	 */
	public static void loadSounds()
	{
		try
		{
			URL[] snd=new URL[1];
			// This sizes only the wood array; the coins array below uses a literal 3.
			int NUM_WOOD_SAMPLES=3;
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/click.au");
			click=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/pickup.au");
			pickup=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/chest.au");
			chest=new SoundClip(snd);
			
			// Three variant samples of one sound go into a single clip.
			snd=new URL[NUM_WOOD_SAMPLES];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/wood1.au");
			snd[1]=new URL(AppletState.baseUrl.toString() + "au/wood2.au");
			snd[2]=new URL(AppletState.baseUrl.toString() + "au/wood3.au");
			wood=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/boom.au");
			boom=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/cuckoo.au");
			cuckoo=new SoundClip(snd);

			snd=new URL[3];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/coins_1.au");
			snd[1]=new URL(AppletState.baseUrl.toString() + "au/coins_2.au");
			snd[2]=new URL(AppletState.baseUrl.toString() + "au/coins_3.au");
			coins=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/spend.au");
			spend=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup_on.au");
			powerupOn=new SoundClip(snd);

			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/rainbow.au");
			rainbow=new SoundClip(snd);

			// SMASH GLASS
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/smashglass.au");
			smashGlass=new SoundClip(snd);

			// THUD
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/thud.au");
			thud=new SoundClip(snd);

			// MOTOR
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/motor_s.au");
			motor=new SoundClip(snd);

			// CLOCK TICK
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/clocktick.au");
			clockTick=new SoundClip(snd);

			// Powerup samples
			powerups=new SoundClip[6]; // 6 samples
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup1.au");
			powerups[0]=new SoundClip(snd);
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup2.au");
			powerups[1]=new SoundClip(snd);
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup3.au");
			powerups[2]=new SoundClip(snd);
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup4.au");
			powerups[3]=new SoundClip(snd);
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup5.au");
			powerups[4]=new SoundClip(snd);
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/powerup6.au");
			powerups[5]=new SoundClip(snd);

			// POUR DRINK
			snd=new URL[1];
			// These names contain spaces, which go into the URL text as they are, without
			// encoding.
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/pour drink.au");
			pourDrink=new SoundClip(snd);
			// RADIO NOISE
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/Radio noise.au");
			radioNoise=new SoundClip(snd);
			// POUR ICE
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/pour ice.au");
			pourIce=new SoundClip(snd);
			// ICE FILL
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/ice fill.au");
			iceFill=new SoundClip(snd);

			// END SUCCESS
			snd=new URL[1];
			snd[0]=new URL(AppletState.baseUrl.toString() + "au/End_SUCCESS.au");
			endSuccess=new SoundClip(snd);

			// Finished
			AudioManager.setEnabled(true);
		}
		catch(MalformedURLException e)
		{
			// A malformed URL ends loading at that sound. Clips created before it keep their new
			// values, later fields are left unchanged, and audio is switched off. Only this
			// exception is caught; any other propagates to the caller.
			AudioManager.setEnabled(false);
		}
	}

	public static void playSound(SoundClip sound)
	{
		AudioManager.play(sound);
	}

	/**
	 * Muting is just disabling AudioManager, so it also turns back on audio that a failed load
	 * switched off.
	 */
	public static void setMuted(boolean muted)
	{
		AudioManager.setEnabled(!muted);
	}

	/**
	 * A failed loadSounds also makes this report muted, since both read the same flag.
	 */
	public static boolean isMuted()
	{
		return !AudioManager.isEnabled();
	}

	// Useful sounds
	static SoundClip click;
	static SoundClip pickup;
	static SoundClip chest;
	static SoundClip wood;
	static SoundClip boom;
	static SoundClip cuckoo;
	static SoundClip coins;
	static SoundClip spend;
	static SoundClip powerupOn;
	static SoundClip rainbow;
	static SoundClip smashGlass;
	static SoundClip thud;
	static SoundClip motor;
	static SoundClip clockTick;

	// Powerup samples
	static SoundClip powerups[];

	static SoundClip pourDrink;
	static SoundClip radioNoise;
	static SoundClip pourIce;
	static SoundClip iceFill;

	static SoundClip endSuccess;
}
