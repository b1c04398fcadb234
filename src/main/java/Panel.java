public class Panel extends Widget {
    int state = 0;
    // Seconds since the panel was last shown; subclasses time their rows on it.
    float time = 0.0F;

    public Panel(Widget parent) {
        super(new Rect(0, 0, parent.bounds.width, parent.bounds.height));
        parent.appendChild(this);
        setState(0);
    }

    void setState(int state) {
        this.state = state;
    }

    // Shows (state 1) or hides (state 0) the panel and restarts its clock.
    void show(boolean visible) {
        setVisible(visible);
        time = 0.0F;
        setState(visible ? 1 : 0);
    }

    void close() {
        setVisible(false);
        setState(0);
    }
}
