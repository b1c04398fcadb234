public class StageView extends Tween {
    Rect bounds = new Rect();

    StageView() {
    }

    void setArea(Rect area) {
        bounds = area.copy();
    }
}
