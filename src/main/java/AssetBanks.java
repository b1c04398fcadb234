/*
 * Reads a whole data file from a stream on a loader thread, unpacks its first zip entry, and
 * parses the result into seven resource banks in a fixed order. run reports its stage through
 * loadState (1 reading, 2 unzipping, 3 parsing, 0 done, -1 failed) and a progress fraction, both
 * volatile so another thread can poll them. initialize creates the banks and stops at the first
 * one whose read fails. The get and find methods only index into those banks, so they need a
 * successful initialize first; before it the banks are null.
 */
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Data bank storage.
 * This class handles loading of game data during the load sequence.
 */
public class AssetBanks implements Runnable
{
	/** Strings. */
	StringTable stringBank = null;
	/** Images. */
	ImageTable imageBank = null;
	/** Rects (sprite regions). */
	RectTable rectBank = null;
	/** Fonts. */
	FontTable fontBank = null;
	/** Tiles. */
	TileBank tileBank = null;
	/** Animations. */
	AnimationTable animationBank = null;
	/** Scripts. */
	ScriptTable scriptBank = null;

	/** Byte buffer size initial load. */
	private int initialSize = 16384;
	/** Byte buffer size increment on load. */
	private int growStep = 65536;
	/** Default buffer size. */
	private int defaultBuffer = 16384;
	/** Read stream chunk size. */
	private int readChunk = 16384;
	/** Loader thread. */
	private Thread loaderThread = null;
	/** File size. */
	private int totalSize = 0;
	/** Loading state. */
	private volatile int loadState;
	/** Loading progress. */
	private volatile float progress;
	/** File stream. */
	private BufferedInputStream input = null;
	/** Byte buffer. */
	private byte[] buffer = null;
	/** Buffer size (bytes). */
	private int bufferLength = 0;
	/** Handle to owner. */
	private Component owner = null;

	/**
	 * String by index.
	 */
	byte[] getString(int index)
	{
		return this.stringBank.getString(index);
	}

	/**
	 * Image by index.
	 */
	Texture getImage(int index)
	{
		return this.imageBank.getImage(index);
	}

	/**
	 * Rect by index.
	 */
	Rect getRect(int index)
	{
		return this.rectBank.getRect(index);
	}
	
	/**
	 * Font by index.
	 */
	Font getFont(int index)
	{
		return this.fontBank.getFont(index);
	}
	
	/**
	 * Tile (widget tree) by index.
	 */
	Widget getWidget(int index)
	{
		return this.tileBank.getTile(index);
	}
	
	/**
	 * Looks up the tile, then the child whose id matches key cast to short; a missing tile yields
	 * null.
	 */
	Widget findWidget(int index, int key)
	{
		Widget tile = this.getWidget(index);

		if (tile != null)
		{
			return tile.findById((short)key);
		}
		else return null;
	}

	/**
	 * Goes one level deeper than findWidget(index, key), returning null whenever that lookup
	 * gave null.
	 */
	Widget findWidget(int index, int key, int id)
	{
		Widget tile = this.findWidget(index, key);

		if (tile != null)
		{
			return tile.findById((short)id);
		}
		else return null;
	}
	
	/**
	 * Animation by index.
	 */
	AnimationPlayer getAnimation(int index)
	{
		return this.animationBank.get(index);
	}

	/**
	 * Script by index.
	 */
	Script getScript(int index)
	{
		return this.scriptBank.get(index);
	}
	
	/**
	 * Puts replacement in old's slot of the image bank.
	 * @return The image replaced, null when old is not there.
	 */
	Texture replaceImage(Texture old, Texture replacement)
	{
		return this.imageBank.replaceImage(old, replacement);
	}

	/**
	 * Start reading a data file on the loader thread.
	 * @param stream Data stream.
	 * @param size File size (bytes), for the reading progress.
	 * @param owner Component.
	 */
	void open(InputStream stream, int size, Component owner)
	{
		this.input = new BufferedInputStream(stream, this.defaultBuffer);
		this.totalSize = size;
		this.owner = owner;
		this.loadState = 1;
		this.loaderThread = new Thread(this);
		this.loaderThread.start();
	}

	/**
	 * Loading state (1 reading, 2 unzipping, 3 parsing, 0 done, -1 failed).
	 */
	int getState()
	{
		return this.loadState;
	}

	/**
	 * Loading progress.
	 */
	float getProgress()
	{
		return this.progress;
	}

	/**
	 * Create data banks from a data file.
	 * @param data Data stream.
	 * @param owner Component.
	 * @return True if successful.
	 */
	boolean initialize(DataReader data, Component owner)
	{
		this.stringBank = new StringTable();
		this.imageBank = new ImageTable();
		this.rectBank = new RectTable();
		this.fontBank = new FontTable();
		this.tileBank = new TileBank();
		this.animationBank = new AnimationTable();
		this.scriptBank = new ScriptTable();

		// The banks read the same stream one after another, so this order must match the file
		// layout; the first failure returns false and leaves the later banks unread.
		if (!this.stringBank.readStrings(data)) return false;
		if (!this.imageBank.load(data, owner)) return false;
		if (!this.rectBank.readRects(data)) return false;
		if (!this.fontBank.readFonts(data, this)) return false;
		if (!this.tileBank.readTiles(data, this)) return false;
		if (!this.animationBank.read(data, this)) return false;
		if (!this.scriptBank.read(data, this)) return false;

		return true;
	}

	/**
	 * Read data file.
	 * Loads from a zip file.
	 */
	public void run()
	{
		try
		{
			this.progress = 0f;
			this.loadState = 1;
			// The stream is read to its end into a growing buffer, because the zip reader below
			// works on the complete bytes.
			this.bufferLength = this.initialSize;
			this.buffer = new byte[this.initialSize];

			int block = 0;
			int total = 0;

			while (block >= 0)
			{
				float p = (float)total / this.totalSize;

				if (p > 1f) p = 1f;
				this.progress = p;

				// Growing before each read keeps room for a full readChunk at offset total.
				// Example: the first read fills the initial 16384 bytes, and the next check grows
				// the buffer to 81920.
				if (total + this.readChunk > this.bufferLength)
				{
					int newSize = this.bufferLength + this.growStep;
					byte[] grow = new byte[newSize];

					for (int i = 0; i < this.bufferLength; i++) grow[i] = this.buffer[i];

					this.buffer = grow;
					this.bufferLength = newSize;
					System.gc();
				}

				// read returns -1 at the end of the stream, which ends the loop; a return of 0
				// simply tries again.
				block = this.input.read(this.buffer, total, this.readChunk);

				if (block > 0) total += block;
			}

			this.progress = 1f;
			InputStream chain = new ByteArrayInputStream(this.buffer, 0, total);
			chain = new BufferedInputStream(chain);
			chain = new ZipInputStream(chain);
			// Only the first entry is unpacked.
			ZipEntry entry = ((ZipInputStream)chain).getNextEntry();

			// With no entry the raw bytes are kept and parsed as they are.
			if (entry != null)
			{
				this.loadState = 2;
				this.progress = 0f;
				// The allocation relies on the entry header recording its uncompressed size; an entry
				// without it (size -1) is handled like a read error.
				int entrySize = (int)entry.getSize();
				if (entrySize < 0) throw new IOException();
				byte[] entryData = new byte[entrySize];
				int remaining = entrySize;
				int read = 0;

				while (remaining > 0)
				{
					this.progress = (float)read / entrySize;
					// A stream that ends before entrySize bytes arrive throws, which the catch
					// below turns into loadState -1.
					block = ((ZipInputStream)chain).read(entryData, read, remaining);

					if (block > 0)
					{
						read += block;
						remaining -= block;
					}
					else if (block < 0) throw new IOException();
				}

				this.buffer = null;
				this.buffer = entryData;
				this.bufferLength = entrySize;
				entryData = null;
			}

			((ZipInputStream)chain).close();
			this.loadState = 3;

			// A bank that fails to parse is handled exactly like a read error.
			if (!this.initialize(DataReader.wrap(this.buffer), this.owner)) throw new IOException();

			this.loadState = 0;
		}
		catch (IOException e)
		{
			// Any IO failure drops the buffer and sets loadState to -1 for pollers.
			this.buffer = null;
			this.bufferLength = 0;
			this.loadState = -1;
		}

		// The cleanup from here on runs after both success and failure, closing the input and
		// clearing loaderThread.
		this.owner = null;

		try
		{
			this.buffer = null;
			this.bufferLength = 0;
			this.input.close();
			this.input = null;
		}
		catch (IOException e) {}

		this.loaderThread = null;
		System.gc();
	}
}
