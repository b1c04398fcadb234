/**
 * Stage of short NoteGroup effects: each new entry lives 0.5 and grows from scale 1 to 2, and
 * draw draws every entry on freeList.
 */
public class PopLayer extends Stage
{

  PopLayer()
  {
  }

  NoteGroup newEntry(short type)
  {
    NoteGroup part = super.newEntry(type);
    part.setMaxLife(0.5f);
    part.setScale(1.0f, 2.0f);
    return part;
  }

  void render(Canvas canvas)
  {
  }

  void draw(Canvas canvas)
  {
    NoteGroup part;
    for (part = this.freeList; part != null; part = part.next)
      part.draw(canvas);
  }
}
