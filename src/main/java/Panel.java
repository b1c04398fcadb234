public class Panel extends Widget {
    int state = 0;

    public Panel(Widget parent) {
        super(new Rect(0, 0, parent.bounds.width, parent.bounds.height));
        parent.appendChild(this);
        setState(0);
    }

    void setState(int state) {
        this.state = state;
    }
}
