import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// Base class that renderer contents
public abstract class GameApplet extends Applet
							   implements ImageProducer, Runnable
{
	// Information
	String copyright()
	{
		return "(c) 2006-2008 Sample Studio Co";
	}

	GameApplet()
	{
		instance=this;
		producerImage=null;
		backBuffer=null;
		consumer=null; // registered ImageConsumer
		colorModel=null; // description of pixel format (DirectColor RGB)
		producing=false;
		renderer=null; // Canvas with drawing functions
		gameThread=null; // for threaded game loop
		session=null; // For session saving
		scene=null;
		frameDelay=20; // 50 FPS
		fps=0;

		// Print copyright banner
		printBanner();

		// Reset globals
		infoProvider=null;
		thirdPartyLogo=false;
		splashImage=null;
		overlayImage=null;
		cursorImage=null;
		gameId=-1;
		gameName="";
	}

	// Strings
	void printBanner()
	{
		int width=32;
		printCentered("--------------------------------",width);
		printCentered(copyright(),width);
		printCentered("All rights reserved",width);
		printCentered((String)null,width); // blank line
		printCentered("www.studio.example",width);
		printCentered("--------------------------------",width);
		String version=System.getProperty("java.version");
		if(version==null)
		{
			System.err.println(" ** Failed to detected JAVA version **");
			System.err.println("Falling back to 1.1 compatibility mode");
		}
		else
		{
			System.err.println("Detected JAVA version: "+version);
			byte bytes[]=version.getBytes();
			try
			{
				if((bytes[0] >= '1') &&  // 1.4.x etc., or 9 and later (no "1.")
				 	((bytes[0] > '1') || (bytes[1] != '.') ||
				 	(bytes[2] >= '4')))
				{
					fallbackMode=false;
				}
			}
			catch(ArrayIndexOutOfBoundsException e) {}
		}
		printCentered("--------------------------------",width);
	}

	static void printCentered(String str,int width)
	{
		if(str==null)
		{
			System.err.println(" ");
			return;
		}
		int len=str.length();
		String leading=new String(); 
		int toPad=(width-len)>>1;
		for(int c=0;c < toPad;c++)
			leading=leading+" ";
		System.err.println(leading+str);
	}

	static void printWarning()
	{
		System.err.println(" ");
		System.err.println("--------------------------------------");
		System.err.println("WARNING: This program is protected");
		System.err.println(" by international copyright law.");
		System.err.println(" ");
		System.err.println(" Copying, distributing, reverse"); 
		System.err.println(" engineering of this product are");
		System.err.println(" strictly prohibited.");
		System.err.println("--------------------------------------");
		System.err.println("For more information visit our website");
		System.err.println(" ");
		System.err.println("         www.studio.example");
		System.err.println("--------------------------------------");
		System.err.println(" ");
	}

	public String getAppletInfo()
	{
		if(infoProvider!=null)
		{
			return infoProvider.getTitle();
		}
		return "";
	}

	//=========================
	// Games should override all the following:
	//=========================
	protected void setup() {}

	protected void setScene(Scene scene,int fps)
	{
		this.scene=scene;
		frameDelay=1000/fps;
	}

	protected String getTitle() { return ""; }

	//=========================
	// Pass to renderer/producer
	//=========================
	// AWT component over-rides
	public void repaint() {}
	public void repaint(int x,int y,int w,int h) {}
	public void repaint(long t) {}
	public void paint(Graphics g) {}
	public void paintAll(Graphics g) {}
	public void update(Graphics g) {}

	//=========================
	// Applet behaviour
	//=========================
	public void init() {}

	// Start the main game thread
	public void start()
	{
		try
		{
			width=getWidth();
			height=getHeight();
			initGraphics();
		}
		catch(Exception e)
		{
			return;
		}
		if(gameThread==null)
		{
			gameThread=new Thread(this);
			gameThread.setPriority(6);
			gameThread.setName("game");
			gameThread.start();
			AudioManager.startThread();
		}
	}

	public void stop()
	{
		if(gameThread!=null)
		{
			gameThread.interrupt();
		}
		if(!loading && session!=null && AppletState.rootWidget!=null)
		{
			session.save();
		}
	}

	public void run()
	{
		// Look for game id in applet parameters
		String gid=getParameter("gid");
		if(gid!=null)
		{
			try
			{
				gameId=Integer.decode(gid).intValue();
			}
			catch(Exception e)
			{
				gameId=-1;
			}
		}

		// Check for game name override
		String n=getParameter("n");
		if(n!=null) gameName=n;

		// Third party logo
		thirdPartyLogo=getParameter("ThirdPartyLogo")!=null;

		// Check for game name override
		if(n!=null) gameName=n;

		loading=true;
		tickCount++;
		int threadTick=tickCount; // Used for detecting multiple running instances
		try 
		{
			Thread.sleep(200);

			// Detect multiple instances
			if(threadTick!=tickCount)
			{
				System.err.println("Already running...");

				// Keep showing the error message
				int lastFade=0;
				for(;;)
				{
					Graphics g=this.getGraphics();
					g.setColor(Colors.BLACK);
					g.fillRect(0,0,width,height);
					g.setColor(Colors.WHITE);
					g.drawString("ERROR: This game is already running in another window",16,48);
					Thread.sleep(lastFade);
					lastFade=5000;
				}
			}
			loading=false;

			loadScreen=new LoadScreen(this,gameName,"Loading Game Code",width,height,false);
			Thread.sleep(100);
		}
		catch(InterruptedException e)
		{
			System.err.println("Exiting...");
			return;
		}

		// Load game code dynamically
		gameLoop();
	}

	// Process input and render frames
	public void gameLoop()
	{
		try
		{
			// Initialize game code
			try
			{
				AppletState.initInput(this);
				loadScreen.stage=1;
			}
			catch(NoClassDefFoundError e)
			{
				loadScreen.close();
				printWarning();
				System.err.flush();
				throw new InterruptedException();
			}

			AppletState.readParams(this);

			// Sync session
			session=new GameSession(gameId);
			session.sync();

			setup();

			renderer.surface.reset();
			AppletState.startGame(this);

			// Create main scene
			scene.loadAssets();

			// Switch to the producer image
			useProducerImage();
			int tick=0;
			long frame_start=0;
			short framesRendered=0;
			fps=0;

			// Start applet updates
			AppletState.startTimer();
			session.start();

			// For SLEEP
			long slept_for=0; // Actual sleep time last iteration
			long lastTime=System.currentTimeMillis(); // Get CPU load
			int frame=0;

			// Main game loop
			for(;;)
			{	
				tickCount++; // Shows other instances that this one is running

				// Get previous CPU usage
				long thisTime=System.currentTimeMillis();
				frame++;
				long timePassed=thisTime-lastTime;
				if((int)timePassed>5000)
				{
					frame=0;
					lastTime=thisTime;
				}

				// Compute time step since last frame
				AppletState.tick();

				// Simulate?			
				tick+=AppletState.frameDelta;
				if(tick>1000) tick=1000; // IMPORTANT: caps time step

				// FPS counter
				frame_start+=AppletState.frameDelta;
				if(frame_start>1000)
				{
					fps=framesRendered;
					session.setFps((float)(fps*1000)/frame_start);
					frame_start-=1000;
					framesRendered=0;
				}
				else framesRendered++;

				// Update simulation
				boolean rendering=false;
				boolean primary=true; // First update
				if(tick>=frameDelay) Widget.hoverFound=false;
				while(tick>=frameDelay)
				{	
					rendering=true;
					scene.update(frameDelay,primary);
					primary=false; // Secondary updates
					tick-=frameDelay;
				}

				// Render next frame
				if(rendering)
				{
					Canvas canvas=renderer.beginFrame();
					if(canvas==null) throw new InterruptedException();
					scene.render(canvas);
					scene.drawOverlay(canvas);
					if(!drawFrame()) throw new InterruptedException();
				}

				// Sleep until next frame 
				long endTime=System.currentTimeMillis();
				long sleepFor=frameDelay-(endTime-thisTime)-slept_for;
				if(sleepFor<0) sleepFor=0;
				Thread.sleep(sleepFor);

				slept_for=0;
			}
		}
		catch(InterruptedException e) {} // normal exit method
		catch(Exception e)
		{
			System.err.println(e.toString());
			e.printStackTrace();
			if(session!=null)
			{
				session.reportException(e.toString()); // Send exception report
				session.save(); // Attempt to save session
			}
		}
		if(scene!=null) scene.stop(); // Tell scene we're exiting
		System.err.println("Exiting...");
		gameThread=null;
	}

	//=========================
	// Graphics management
	//=========================
	public void initGraphics()
	{
		// Java image manipulation stuff
		colorModel=new DirectColorModel(32,0xff0000,0xff00,0xff,0);

		// Allocate double buffer
		backBuffer=this.createImage(width,height);
		
		producerImage=Toolkit.getDefaultToolkit().createImage(this);

		// Create canvas for 2D + 3D drawing functions
		renderer=new Renderer(this);
	}

	public void addInput(InputHandler input)
	{
		// Register applet to receive keyboard and mouse inputs from AWT
		addKeyListener(input);
		addMouseListener(input);
		addMouseMotionListener(input);
	}

	//=========================
	// Graphics functions
	//=========================
	// Called by renderer (within game loop) to push image through
	public synchronized boolean drawFrame()
	{
		try
		{
			Graphics g=this.getGraphics();
			if(g==null) return false;

			if(producing)
			{
				int pixels[]=renderer.surface.getPixels();
				if(consumer!=null)
				{
					consumer.setPixels(0,0,width,height,
						colorModel,pixels,0,width);
					consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
				}
				if(producerImage!=null) g.drawImage(producerImage,0,0,width,height,null);
			}
			else
			{
				if(backBuffer!=null) g.drawImage(backBuffer,0,0,width,height,null);
			}
			g.dispose();
			return true;
		}
		catch(Exception e) { return false; }
	}

	// Switch to using producerImage for rendering
	public void useProducerImage()
	{
		// Unregister any AWT graphics
		backBuffer=null;
		producing=true;
		return;
	}

	public Graphics getGraphicsContext()
	{
		return renderer.getGraphics(this);
	}

	// ImageProducer (called from ImageConsumer)
	public synchronized void addConsumer(ImageConsumer cons)
	{
		consumer=cons;
		consumer.setDimensions(width,height);
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
			| ImageConsumer.COMPLETESCANLINES
			| ImageConsumer.SINGLEPASS
			| ImageConsumer.SINGLEFRAME);
		consumer.setColorModel(colorModel);
	}

	public synchronized boolean isConsumer(ImageConsumer ic) { return true; }

	public synchronized void removeConsumer(ImageConsumer cons) {} 

	// From ImageProducer interface
	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {}

	//=========================
	// Member variables
	//=========================
	public Image producerImage;
	public Image backBuffer;
	private ImageConsumer consumer;
	private DirectColorModel colorModel;
	private boolean producing;
	public Renderer renderer;

	public int frameDelay;
	public short fps;

	// Game-specific variables
	private Thread gameThread;
	private GameSession session;
	private Scene scene;
	public boolean loading=true;

	// Dynamic variables
	public volatile static int tickCount; // incremented by game threads
	static int width=512;
	static int height=384;
	static volatile TitleProvider infoProvider=null;
	static volatile boolean thirdPartyLogo=false;
	static volatile Image splashImage=null;
	static volatile Image overlayImage=null;
	static volatile Image cursorImage=null;
	public static int gameId=-1;
	public static String gameName="";
	public static LoadScreen loadScreen=null;
	public static GameApplet instance=null;
	static boolean fallbackMode=true;
}
