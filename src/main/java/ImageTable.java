/*
 * Reads a count-prefixed table of textures from a DataReader, where each entry is either an
 * embedded image decoded straight from the reader's buffer or a colour-matrix variant of an
 * earlier entry. load must succeed before getImage or replaceImage are used. Any failed entry makes
 * load return false, and the slots after it stay null.
 */
import java.awt.Component;
import java.io.IOException;

class ImageTable {
	short count = 0;
	Texture[] images = null;

	boolean load(DataReader reader, Component component) {
		try {
			count = reader.readShort();
			if (count > 0) {
				images = new Texture[count];
			}

			for (short i = 0; i < count; i++) {
				short id = reader.readShort();
				if (id >= 0) {
					//transformed
					Texture base = getImage(id);
					if (base == null) {
						return false;
					}

					ColorMatrixFilter filter = new ColorMatrixFilter();
					filter.rr = reader.readFloat();
					filter.rg = reader.readFloat();
					filter.rb = reader.readFloat();
					filter.gr = reader.readFloat();
					filter.gg = reader.readFloat();
					filter.gb = reader.readFloat();
					filter.br = reader.readFloat();
					filter.bg = reader.readFloat();
					filter.bb = reader.readFloat();

					images[i] = base.filter(filter, component);
				} else { //image
					int length = reader.readInt();
					if (null == (images[i] = Texture.load(reader.data, reader.position, length, -1, component))) {
						return false;
					}

					reader.seek(reader.position + length);
				}
			}

			return true;

		} catch (IOException e) {
			return false;
		}
	}

	Texture getImage(int index) {
		return (index >= 0 && index < count) ? images[index] : null;
	}

	Texture replaceImage(Texture old, Texture replacement) {
		// Compares by reference, and only the first matching slot is replaced.
		for (int i = 0; i < count; i++) {
			if (images[i] == old) {
				Texture previous = images[i];
				images[i] = replacement;
				return previous;
			}
		}
		return null;
	}
}
