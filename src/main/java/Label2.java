/**
 * Holds a text label as its own String copy, plus its font and the width that font measures, which
 * is zero when no font is set.
 */
public class Label2 extends Tween
{
	String name;
	float width;
	Font font;
	
	Label2()
	{
		setLabel("", null);
	}

	void setLabel(String label, Font font)
	{
		this.name = new String(label);
		this.font = font;
		
		if (this.font != null)
		{
			this.font = font;
			this.width = this.font.stringWidth(this.name);
		}
		else this.width = 0f;
	}
}
