/**
 * Holds a text label as its own String copy, plus its font and the width that font measures, which
 * is zero when no font is set.
 */
public class TextParticle extends Particle
{
	String text;
	float width;
	Font font;
	
	TextParticle()
	{
		setText("", null);
	}

	void setText(String label, Font font)
	{
		this.text = new String(label);
		this.font = font;
		
		if (this.font != null)
		{
			this.font = font;
			this.width = this.font.stringWidth(this.text);
		}
		else this.width = 0f;
	}
}
