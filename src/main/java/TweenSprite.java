// Client-side animation
public class TweenSprite extends Widget
{
	TweenSprite(Widget w,float startValue,float endValue,
		float fxValue,Widget paired)
	{
		super(new Rect(0,0,w.bounds.width,w.bounds.height));

		active=false;
		this.startValue=startValue;
		this.endValue=endValue;
		this.fxValue=fxValue;
		this.paired2=paired;
		looping=false;
		direction=0;

		// Take any children from target widget and hand them to this
		for(;;)
		{
			Widget child=w.firstChild;
			if(child==null) break;
			child.detach();
			appendChild(child);
		}

		w.attachChild(this);
		if(this.paired2==null) this.paired2=w;
		Context.register(w); // Inform context
	}

	void update(int dt)
	{
		super.update(dt);

		// Look for collisions
		float dtSec=dt*0.001f;
		float speed=8;
		boolean interact=false;
		if(looping)
		{
			if(progress==0) direction=1;
			else if(progress==1) direction=-1;
			interact=((flags&2)!=0) && (direction>0);

			// Always slow action down by a factor of 4
			speed=2;
		}
		boolean on=false;
		if((clickId>=0) || ((parent!=null) && (parent.clickId>=0)))
		{
			if((flags&3)==3)
			{
				on=(isNear(AppletState.input.mouse.x,AppletState.input.mouse.y));
			}
		}
		if(interact || (((flags&2)!=0)&&on))
		{
			if(!active && on)
			{
				SoundLibrary.playSound(SoundLibrary.powerupOn);
			}
			active=true;
			progress+=speed*dtSec;
			if(progress>1) progress=1;
		}
		else
		{
			active=false;
			progress-=speed*dtSec;
			if(progress<0) progress=0;
		}

		// Pass on to parent widget
		Button fx=(Button)parent;
		fx.zoom=startValue+((endValue-startValue)*progress);
	}

	// When active draws an additional scaled copy
	void draw(Canvas canvas)
	{
		super.draw(canvas);

		// Hover effect
		if(active && (fxValue>0))
		{
			canvas.setBlend(3,0);
			int oldScale=drawAlpha;
			drawAlpha=(int)(drawAlpha*progress*fxValue);
			super.draw(canvas);
			drawAlpha=oldScale;
			canvas.setBlend(0,0);
		}
	}

	// State
	boolean looping;
	float direction;
	boolean active;
	float progress=0; // 0..1
	float startValue,endValue; // Value range to tween across
	float fxValue; // Hover inflation scale
	Widget paired2;
}
