// Various common functions
public class Util
{
	// Reset
	public static void reset()
	{
		// Clearing pending stops a queued fade from starting on the next tick.
		fadeTime=0;
		fadeDuration=0;
		fadingIn=false;
		pending=false;
		pendingFadeIn=false;
	}

	// Fade message
	public static void startFade(boolean fadeIn)
	{
		// Only one fade is queued; a second call during a fade overwrites the queued direction.
		if(isFinished())
		{
			fadingIn=fadeIn;
			if(fadeTime<=0) // first stage
			{
				fadeDuration=1000;
				fadeTime=1000; // 1 sec flash
			}
		}
		else
		{
			pending=true;
			pendingFadeIn=fadeIn;
		}
	}

	public static void tick(int dt)
	{
		// fadeTime can go below zero; every check here treats <=0 as finished.
		if(fadeTime>0) fadeTime-=dt;
		if(pending && isFinished())
		{
			fadingIn=pendingFadeIn;
			fadeDuration=1000;
			fadeTime=1000; // 1 sec flash
			pending=false;
		}
	}

	public static boolean isFinished()
	{
		return fadeTime<=0;
	}

	public static void render(Canvas canvas)
	{
		if(fadeTime<=0) return;
		// t falls from 1 to 0 over the fade. At fadeTime 250 of 1000, a fade-out draws alpha 191
		// and a fade-in draws 63.
		float t=(float)fadeTime/fadeDuration;
		if(fadingIn) t=1-t;
		canvas.setAlpha((int)(255*(1-t)));
		canvas.drawImage(AppletLoader.fadeTexture,
			0,0,GameApplet.width,GameApplet.height,
			0,0,1,1);
		canvas.setAlpha(255);
	}

	// Number functions
	// Counts the set bits
	public static int countBits(int n)
	{
		int count=0;
		while (n != 0)
		{
			count += (n & 1);
			// Masking the sign bit makes negative inputs end the loop, so -1 counts 32 bits.
			n=(n>>1)&0x7fffffff; // trash sign bit
		}
		return count;
	}

	public static String formatNumber(int val)
	{	
		String str="";
		// For 1234, n goes 1234, 123, 12, 1 and numDigits reaches 4.
		int numDigits=1; // 1..n
		int n=val;
		do
		{
			if(n>9) numDigits++;
			n/=10;
		}
		while(n!=0);
		int lastPos=0;
		for(int pos=numDigits-1;pos>=0;pos--)
		{
			str=Integer.toString(val%10)+str;
			lastPos++;
			// 1234567 becomes "1,234,567"; no comma goes before the first digit.
			if(lastPos==3 && pos!=0) // don't put comma at start
			{
				str=','+str;
				lastPos=0;
			}
			val/=10;
		}
		return str;
	}

	public static String formatMoney(float money)
	{	
		// 3.456 gives dollars 3 and cents 46, returning "$3.46"; 0.25 returns "25c".
		int dollars=(int)(money+0.005f); // rounded to the nearest cent
		int cents=(int)((money-dollars)*100+0.5f);
		if((dollars==0) && ((dollars!=0) || (cents!=0)))
		{
			if(cents<9)
			{
				return Integer.toString(cents)+"c";
			}
			else
			{
				return Integer.toString(cents)+"c";
			}
		}
		else if(cents>0)
		{
			return "$"+Integer.toString(dollars)+"."+(cents<10?"0":"")+Integer.toString(cents);
		}
		else
		{
			return "$"+Integer.toString(dollars);
		}
	}

	public static String formatTime(int x)
	{
		// 125 seconds formats as "02:05".
		return padNumber(2,x/60)+":"+padNumber(2,x%60);
	}

	/**
	 * Digits are built right to left, then zeros pad the result to numChars. A longer number is
	 * not truncated.
	 */
	public static String padNumber(int numChars,int val)
	{
		String str="";
		while(val>9)
		{
			str=(char)('0'+(val%10))+str;
			val/=10;
			numChars--;
		}
		str=(char)('0'+val)+str;
		numChars--;
		for(;numChars>0;numChars--)
		{
			str='0'+str;
		}
		return str;
	}

	// GUI functions
	public static void showLeft(int scriptId)
	{
		GameScene.runner.runScript(scriptId);
	}

	public static void showRight(int scriptId)
	{
		GameScene.runner.runScript(scriptId);
	}

	// Math helpers
	public static float toRadians(float deg)
	{
		return deg*0.017453292f;
	}

	public static float sign(float x)
	{
		// Zero counts as positive and returns 1.
		return (x<0)?-1:1;
	}

	public static float abs(float x)
	{
		return (x>=0)?x:-x;
	}

	public static float cos(float x)
	{
		return (float)Math.cos(x);
	}

	public static float sin(float x)
	{
		return (float)Math.sin(x);
	}

	public static float sqrt(float x)
	{
		return (float)Math.sqrt(x);
	}

	// Timer for visual effects
	static int fadeTime=0;
	static int fadeDuration=0;
	static boolean fadingIn=false;
	static boolean pending=false;
	static boolean pendingFadeIn=false;
	static byte zeroByte[]=new byte[1];
}
