public class StageView extends Tween {
    Rect region = new Rect();

    StageView() {
    }

    void setRegion(Rect area) {
        region = area.copy();
    }
}
